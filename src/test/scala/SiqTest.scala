import anorm.SqlParser._
import anorm._
import dao.ContributorDao
import dao.siq._
import model.Contributor
import model.siq._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ListBuffer

class SiqTest {

  implicit val specimenDao: SpecimenDao = TestApp.get[SpecimenDao]

  private def intervenant(tag: String, scheme: String, code: String, name: String) =
    <x><CdIntervenant schemeAgencyID={scheme}>{code}</CdIntervenant><NomIntervenant>{name}</NomIntervenant></x>.copy(label = tag)

  private def analysisXml(param: String, result: String) =
    <Analyse>
      <EchantAnalyse>
        <DateConstitutionEchantillonEau>2020-05-04</DateConstitutionEchantillonEau>
        <HeureConstitutionEchantillonEau>10:00:00</HeureConstitutionEchantillonEau>
        <RefEchantillonEauPreleveur>E-{param}</RefEchantillonEauPreleveur>
      </EchantAnalyse>
      {intervenant("IntProdAna", "SIRET", "11111111111111", "Known producer")}
      {intervenant("IntLab", "SANDRE", "LAB9", "New lab")}
      <DateAnalyse>2020-05-06</DateAnalyse>
      <HeureAnalyse>14:00:00</HeureAnalyse>
      <ResultatAnalyse>{result}</ResultatAnalyse>
      <Parametre><CdParametre>{param}</CdParametre></Parametre>
      <UniteMesure><CdUniteReference>162</CdUniteReference></UniteMesure>
    </Analyse>

  @Test def parsesAdesAndStoresSampleAnalysesAndSpecimens(): Unit = {
    val knownId = ContributorDao.getOrInsert(Contributor(0, "Known producer", Some("11111111111111"), None)).get
    val sampleXml =
      <Prelevement>
        {intervenant("Intervenant", "SIRET", "11111111111111", "Known producer")}
        <DateDebPrelevement>2020-05-04</DateDebPrelevement>
        <HeureDebPrelevement>09:30:00</HeureDebPrelevement>
        <Support><CdSupport>3</CdSupport></Support>
      </Prelevement>
    val buffer = ListBuffer[(Double, String)]()
    val sample = Sample.parserAdes(sampleXml, 100, 1, buffer)
    assertEquals(Some(knownId), sample.producer)
    val sampleId = TestApp.get[SampleDao].insert(sample).get

    val analyses = Analysis.parseAdes(Seq(analysisXml("1340", "12.5"), analysisXml("1301", "7")), sample, sampleId, buffer)
    assertEquals(Seq(1d, 2d), analyses.map(_.specimen.get))
    assertEquals(Seq(knownId.toDouble, knownId.toDouble), analyses.map(_.producer.get))
    val labId = analyses.head.labo.get
    assertNotEquals(knownId.toDouble, labId, 0)
    assertEquals(1, buffer.count(_._2 == "LAB9"))
    assertEquals((Some(new DateTime(2020, 5, 6, 0, 0)), Some(14)), (analyses.head.analysisDate, analyses.head.analysisHour.map(_.getHourOfDay)))

    assertEquals(Seq(1d, 2d), TestApp.get[AnalysisDao].insert("q100", analyses))
    TestApp.database.withConnection { implicit c =>
      assertEquals(List(("1340", 12.5, labId), ("1301", 7d, labId)),
        SQL("select codeparametre, resultat, codelabo from analyses_q100 order by numanalyse")
          .as((str(1) ~ double(2) ~ double(3)).map(flatten).*))
      assertEquals(List("E-1340", "E-1301"), SQL("select reference from prelevements_echantillons where numprelevement={s} order by numechantillon")
        .on('s -> sampleId).as(str(1).*))
      assertEquals(Some("3"), SQL("select * from qualitometres_prelevements where codequalitometre=100").as(Sample.parser.single).support)
    }
  }

  private def operation(qualitometer: Double, start: DateTime) =
    Operation(0, qualitometer, start, Some(start.withHourOfDay(8)), None, None, Some("op"), None, Some(5), Some(2), None)

  @Test def operationsAreNumberedPerQualitometerAndDuplicatesRefused(): Unit = {
    val dao = TestApp.get[OperationDao]
    val start = new DateTime(2021, 3, 1, 0, 0)
    assertEquals(Some(1d), dao.insert(operation(200, start)))
    assertEquals(None, dao.insert(operation(200, start)))
    assertEquals(Some(2d), dao.insert(operation(200, start.plusDays(1))))
    assertEquals(Some(1d), dao.insert(operation(201, start)))
    val bare = Operation(0, 202, start, None, None, None, None, None, None, None, None)
    assertEquals((Some(1d), None), (dao.insert(bare), dao.insert(bare)))
    dao.update("commentaires", "changed", 2)
    val second = operation(200, start.plusDays(1))
    val found = dao.findByDate(second.start, second.hourStart, Some(5), Some(2), 200).get
    assertEquals((2d, Some("changed")), (found.id, found.comment))
    TestApp.get[AnalysisDao].insert("q200", Seq(Analysis(0, 1, 200)))
    assertEquals(Some(start.plusDays(1)), TestApp.get[OperationDao].getLastOperation("q200").map(_.start))
  }

  @Test def sampleUpdateAndFinalityInsert(): Unit = {
    val dao = TestApp.get[SampleDao]
    val sample = Sample(0, 300, new DateTime(2022, 1, 2, 0, 0), new DateTime(2022, 1, 2, 11, 0), operation = 1)
    assertEquals(Some(1d), dao.insert(sample))
    assertEquals(Some(2d), dao.insert(sample))
    dao.update("commentaire", "second", 2, 300)
    TestApp.get[FinalitySamplingDao].insert(FinalitySampling(2, 300, "1"))
    TestApp.database.withConnection { implicit c =>
      assertEquals(List((1d, None), (2d, Some("second"))),
        SQL("select numprelevement, commentaire from qualitometres_prelevements where codequalitometre=300 order by 1")
          .as((double(1) ~ get[Option[String]](2)).map(flatten).*))
      assertEquals(List("1"), SQL("select codefinalite from prelevements_finalites where numprelevement=2 and codequalitometre=300").as(str(1).*))
    }
  }

  @Test def analysisIdsFollowTheHighestAndBadCodesAreRefused(): Unit = {
    val dao = TestApp.get[AnalysisDao]
    assertEquals(Seq(1d), dao.insert("q400", Seq(Analysis(0, 1, 400))))
    assertEquals(Seq(2d, 3d, 4d), dao.insert("q400", Seq.fill(3)(Analysis(0, 1, 400))))
    try {
      dao.insert("q400; drop table x", Seq(Analysis(0, 1, 400)))
      fail("a code that is no identifier must be refused")
    } catch {
      case _: IllegalArgumentException =>
    }
  }

  @Test(expected = classOf[MatchError]) def unknownContributorSchemeFails(): Unit =
    Contributor.parseAdes(intervenant("Intervenant", "OTHER", "1", "x"))
}
