/*
 * Fetches a piezometer's altimetry systems and landmarks through two chained RPC requests,
 * corrects measured values against the latest of each, and stores measure series.
 * getAltimetriesAndLandmarks hands its result to a callback, and realMeasure takes those two lists
 * as arguments. insertMeasures first reduces measures that share a date according to the pluralism
 * mode. It then picks one of three DAOs and uses that same DAO to read the last stored measure,
 * delete and insert.
 */
package util

import javax.inject.{Inject, Singleton}
import constant.{DataType, Pluralism, RecoveryType}
import dao.sies._
import domain.sies.{AltimetrySystem, Landmark}
import fr.aquasys.rabbitmq.api.Producer
import model.sies.{Measure, MinAvgData}
import org.joda.time.DateTime

@Singleton
class MeasureUtil @Inject()(
					 rawDataDao: RawDataDao,
					 maxDataDao: MaxDataDao,
					 minAvgDataDao: MinAvgDataDao
				   ) extends SortDateTime with Producer {

	import play.api.libs.json._
	def getAltimetriesAndLandmarks(bssCode: String, nextFn: (Option[(Seq[AltimetrySystem], Seq[Landmark])]) => Unit): Unit = {
		// Landmarks are requested only after the altimetry reply validates; both requests carry
		// the same payload built from the station code.
		sendRPC("rpc-exchange", "station.piezometer.altimetrysystem.read", "station-rpc", Json.obj("code" -> bssCode).toString(),
			(_, _, _, body: Array[Byte]) => {
				// If either response fails to validate, nextFn gets None.
				Json.parse(new String(body, "UTF-8")).validate[Seq[AltimetrySystem]] match {
					case altimetrySystems: JsSuccess[Seq[AltimetrySystem]] =>
						sendRPC("rpc-exchange", "station.piezometer.landmark.read", "station-rpc", Json.obj("code" -> bssCode).toString(),
							(_, _, _, bodyLandmark: Array[Byte]) => {
								Json.parse(new String(bodyLandmark, "UTF-8")).validate[Seq[Landmark]] match {
									case landmarks: JsSuccess[Seq[Landmark]] =>
										nextFn(Some((altimetrySystems.get, landmarks.get)))
									case _ => nextFn(None)
								}
							})
					case _ => nextFn(None)
				}
			})
	}

	// Corrects a measured value using the altimetry system and landmark valid at the measure date
	def realMeasure(measureDate: DateTime, value: Double, dataType: String,
					altimetrySystems: Seq[AltimetrySystem], landmarks: Seq[Landmark]): Double = {
		// maxBy throws on an empty Seq, so both lists must be non-empty.
		val maxAltimetrySystem = altimetrySystems.maxBy(la => la.startDate)
		val maxLandmark = landmarks.maxBy(la => la.startDate)
		// Any other dataType raises a MatchError.
		dataType match {
			// Example: value 95, latest altitude 100 and height 0.5 give 95 - 100.5 = -5.5.
			case DataType.NGF => value - (maxAltimetrySystem.altitude + maxLandmark.height)
			case DataType.PROFONDEUR | DataType.PROFONDEUR_POSITIVE =>
				// A measure on or after both latest start dates is returned unchanged.
				if((measureDate.isAfter(maxAltimetrySystem.startDate.getMillis) | measureDate.isEqual(maxAltimetrySystem.startDate.getMillis)) &
					(measureDate.isAfter(maxLandmark.startDate.getMillis) | measureDate.isEqual(maxLandmark.startDate.getMillis))) {
					value
				}	else {
					// A period with no endDate counts as running until now, and the first matching
					// period wins.
					val altimetrySystem = altimetrySystems.find(alti => {
						val endDate = alti.endDate match {
							case Some(end) => end
							case _ => new DateTime()
						}
						(measureDate.isAfter(alti.startDate.getMillis) | measureDate.isEqual(alti.startDate.getMillis)) &
							(measureDate.isBefore(endDate.getMillis) | measureDate.isEqual(endDate.getMillis))
					})
					val landmark = landmarks.find(land => {
						val endDate = land.endDate match {
							case Some(end) => end
							case _ => new DateTime()
						}
						(measureDate.isAfter(land.startDate.getMillis) | measureDate.isEqual(land.startDate.getMillis)) &
							(measureDate.isBefore(endDate.getMillis) | measureDate.isEqual(endDate.getMillis))
					})
					if(!landmark.isEmpty && !altimetrySystem.isEmpty) {
						// Example: a matching period with altitude 99 and height 0.4, latest ones
						// 100 and 0.5, and value 10 give 99.4 - 100.5 + 10 = 8.9.
						altimetrySystem.get.altitude + landmark.get.height - (maxAltimetrySystem.altitude + maxLandmark.height) + value
					} else {
						// With no covering period, the result is 0 rather than the input value.
						0
					}
				}
		}
	}

	def insertMeasures(bssCode: String, pluralism: String, recoveryType: String, data: Seq[Measure]): Unit = {
		val filterPluralismData = pluralism match {
			case Pluralism.BRUTE =>
				data
			case Pluralism.MAX =>
				// groupBy loses the input order, so each reduced series is sorted by date again.
				data.groupBy(_.date).map {
					case (date, ms) => ms.maxBy(m => m.value)
				}.toList.sortBy(_.date)
			case Pluralism.MIN =>
				data.groupBy(_.date).map {
					case (date, ms) => ms.minBy(m => m.value)
				}.toList.sortBy(_.date)
			case Pluralism.MOYENNE =>
				data.groupBy(_.date).map {
					case (date, ms) =>
						// Example: values 1.0, 2.0 and 2.0 average to 1.6666…, stored as 1.667
						// with its hour set to noon of that date.
						val value = BigDecimal(ms.map(_.value).sum / ms.size)
							.setScale(3, BigDecimal.RoundingMode.HALF_UP).toDouble
						new MinAvgData(date, date.withHourOfDay(12), value, "2")
				}.toList.sortBy(_.date)
		}

		val dao = pluralism match {
			case Pluralism.BRUTE => rawDataDao
			case Pluralism.MAX => maxDataDao
			case Pluralism.MIN | Pluralism.MOYENNE => minAvgDataDao
		}

		val filterDataSeq = recoveryType match {
			case RecoveryType.AJOUT_FIN =>
				// If no measure is stored yet, the whole series is inserted.
				dao.getLastMeasure(bssCode) match {
					case Some(lastMeasureDate) =>
						// Later days are kept whatever their hour; on the last stored day, measures
						// after its hour.
						filterPluralismData.filter(d => {
							d.date.isAfter(lastMeasureDate.date) || (d.date.isEqual(lastMeasureDate.date) &&
								d.hour.isAfter(lastMeasureDate.hour))
						})
					case _ => filterPluralismData
				}
			case RecoveryType.REPLACE =>
				// Deletion runs before the insert below, using the same reduced series.
				dao.delete(bssCode, filterPluralismData)
				filterPluralismData
			// Any other recovery type inserts everything, with no filtering and no deletion.
			case _ => filterPluralismData
		}

		dao.insert(bssCode, filterDataSeq)
	}
}
