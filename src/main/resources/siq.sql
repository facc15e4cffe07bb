-- Water-quality (siq) tables that the DAOs write and read but do not create.
-- Load once: psql -h localhost -U waterdata waterdata -f src/main/resources/siq.sql
CREATE TABLE IF NOT EXISTS qualitometres_points_operations (
  codequalitometre double precision NOT NULL,
  codeoperation double precision NOT NULL,
  datedebut timestamp NOT NULL,
  heuredebut timestamp,
  datefin timestamp,
  heurefin timestamp,
  commentaires text,
  codepoint double precision,
  codeproducteur double precision,
  supportbiologique double precision,
  qualification double precision,
  statut double precision,
  localisation varchar(100),
  PRIMARY KEY (codequalitometre, codeoperation)
);

CREATE TABLE IF NOT EXISTS qualitometres_prelevements (
  numprelevement double precision NOT NULL,
  codequalitometre double precision NOT NULL,
  datedebut timestamp NOT NULL,
  heuredebut timestamp NOT NULL,
  commentaire text,
  codeproducteurprincipal integer,
  referenceproducteurprincipal varchar(100),
  codesupportprincipal varchar(5),
  codeoperation double precision NOT NULL,
  niveaupiezoavantprelevement varchar(20),
  representativite integer,
  operateur varchar(100),
  profdebut integer,
  proffin integer,
  PRIMARY KEY (codequalitometre, numprelevement)
);

CREATE TABLE IF NOT EXISTS prelevements_echantillons (
  numechantillon double precision NOT NULL,
  numprelevement double precision NOT NULL,
  datedebut timestamp NOT NULL,
  heuredebut timestamp NOT NULL,
  reference varchar(100),
  comment text,
  preservationmethod varchar(5),
  qualitometerid double precision
);

CREATE TABLE IF NOT EXISTS prelevements_finalites (
  numprelevement double precision NOT NULL,
  codequalitometre double precision NOT NULL,
  codefinalite varchar(5) NOT NULL
);
