package model.siq

/**
 * A finality (purpose) of a sample of a qualitometer.
 */
case class FinalitySampling(sample: Double, qualitometer: Double, finality: String)
