// Stand-in for the maker's RabbitMQ client library (ReferencialRouting): routing keys of the
// referential service.
package fr.aquasys.rabbitmq.api.constant

object ReferencialRouting {
  val CONTRIBUTOR_READ = "referencial.contributor.read"
  val CONTRIBUTOR_CREATED = "referencial.contributor.created"
}
