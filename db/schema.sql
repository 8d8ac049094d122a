-- Database of the elrovex service (MariaDB / MySQL dialect, all tables InnoDB).
-- Load into an existing database:  mysql DBNAME < db/schema.sql
-- Text columns are NOT NULL DEFAULT '': the code dereferences every value it reads back.

-- ---------------- topology (database/*Table.java: loaded whole, written back as changes) ----------------

CREATE TABLE descriptor (
  descid          INT NOT NULL,
  networkid       INT NOT NULL DEFAULT 0,
  type            INT NOT NULL DEFAULT 0,           -- 4096 device, 4608 auto-inserted hub, 6 If/Port, 0 manual
  scanstatus      INT NOT NULL DEFAULT 0,
  connectionstate INT NOT NULL DEFAULT 0,           -- 130 up, 132 down
  lastupdate      DATETIME NOT NULL DEFAULT '1970-01-01 00:00:00',  -- written as Timestamp(0): not TIMESTAMP
  desctype        VARCHAR(8) NOT NULL DEFAULT '',   -- 'D', 'If', 'Port'; 'G' root and placeholder
  PRIMARY KEY (descid),
  KEY (networkid)
) ENGINE=InnoDB;

CREATE TABLE desclink (
  linkid INT NOT NULL,
  parent INT NOT NULL DEFAULT 0,
  child  INT NOT NULL DEFAULT 0,
  PRIMARY KEY (linkid),
  KEY (parent),
  KEY (child)
) ENGINE=InnoDB;

CREATE TABLE devicedesc (
  deviceid          INT NOT NULL,
  descid            INT NOT NULL,
  level             INT NOT NULL DEFAULT 0,         -- -1 leaf, 0 top parent, 1 normal
  noofifs           INT NOT NULL DEFAULT 0,
  defaultgw         VARCHAR(16) NOT NULL DEFAULT '',
  uptime            INT NOT NULL DEFAULT 0,
  name              VARCHAR(255) NOT NULL DEFAULT '',
  description       VARCHAR(255) NOT NULL DEFAULT '',
  location          VARCHAR(255) NOT NULL DEFAULT '',
  category          INT NOT NULL DEFAULT 0,
  autoconnect       INT NOT NULL DEFAULT 0,
  verifiedmove      INT NOT NULL DEFAULT 0,
  sendalarms        INT NOT NULL DEFAULT 0,
  sendtodefaultuser INT NOT NULL DEFAULT 0,
  autobootp         INT NOT NULL DEFAULT 0,
  iswireless        INT NOT NULL DEFAULT 0,
  alarmemailaddress VARCHAR(128) NOT NULL DEFAULT '',
  verified          INT NOT NULL DEFAULT 0,
  readindex         INT NOT NULL DEFAULT 0,
  writeindex        INT NOT NULL DEFAULT 0,
  lastupdate        INT NOT NULL DEFAULT 0,
  alarmlevel        INT NOT NULL DEFAULT 0,
  manuallyinserted  INT NOT NULL DEFAULT 0,
  automoving        INT NOT NULL DEFAULT 0,
  ifscannerhost     INT NOT NULL DEFAULT 0,
  parentifport      INT NOT NULL DEFAULT 0,
  newparentifport   INT NOT NULL DEFAULT 0,
  PRIMARY KEY (deviceid),
  UNIQUE KEY (descid)                               -- "replace into" must replace the descid's old row
) ENGINE=InnoDB;

CREATE TABLE deviceview (                           -- views 0..8 of each device
  viewid        INT NOT NULL,
  deviceid      INT NOT NULL,
  viewname      VARCHAR(40) NOT NULL DEFAULT '',
  iconname      VARCHAR(40) NOT NULL DEFAULT '',
  thumbnailname VARCHAR(40) NOT NULL DEFAULT '',
  weblink1name  VARCHAR(40) NOT NULL DEFAULT '',
  weblink1url   VARCHAR(128) NOT NULL DEFAULT '',
  weblink2name  VARCHAR(40) NOT NULL DEFAULT '',
  weblink2url   VARCHAR(128) NOT NULL DEFAULT '',
  PRIMARY KEY (deviceid, viewid)
) ENGINE=InnoDB;

CREATE TABLE ifdesc (
  ifid           INT NOT NULL,
  descid         INT NOT NULL,
  ipaddress      VARCHAR(16) NOT NULL DEFAULT '',   -- dotted IP, 'Unresolved', 'n/a_N', ghost form a-b-c-d
  netmask        VARCHAR(16) NOT NULL DEFAULT '',
  macaddress     VARCHAR(20) NOT NULL DEFAULT '',
  ifindex        INT NOT NULL DEFAULT 0,
  iftogw         INT NOT NULL DEFAULT 0,
  ifwaspinged    INT NOT NULL DEFAULT 0,
  uptime         INT NOT NULL DEFAULT 0,
  readindex      INT NOT NULL DEFAULT 0,
  writeindex     INT NOT NULL DEFAULT 0,
  lastupdate     INT NOT NULL DEFAULT 0,
  alarmstartdt   DATETIME NULL,
  alarmstarttime INT NOT NULL DEFAULT 0,
  pingtime       BIGINT NOT NULL DEFAULT 0,         -- 4294967295 = disconnected
  pingsampleno   INT NOT NULL DEFAULT 0,
  pingsampletime INT NOT NULL DEFAULT 0,
  PRIMARY KEY (ifid),
  UNIQUE KEY (descid),
  KEY (ipaddress)
) ENGINE=InnoDB;

CREATE TABLE portdesc (
  portid       INT NOT NULL,
  descid       INT NOT NULL,
  speed        INT NOT NULL DEFAULT 0,
  mode         INT NOT NULL DEFAULT 0,
  isuplinkport INT NOT NULL DEFAULT 0,
  ifindex      INT NOT NULL DEFAULT 0,
  portno       INT NOT NULL DEFAULT 0,
  uptime       INT NOT NULL DEFAULT 0,
  readindex    INT NOT NULL DEFAULT 0,
  writeindex   INT NOT NULL DEFAULT 0,
  PRIMARY KEY (portid),
  UNIQUE KEY (descid)
) ENGINE=InnoDB;

CREATE TABLE job (
  jobno    INT NOT NULL,
  tpl      INT NOT NULL DEFAULT 0,                  -- 5 bandwidth, 7 ping; a tpl=1 row turns the scanner off
  descid   INT NOT NULL DEFAULT 0,
  period   INT NOT NULL DEFAULT 0,
  nextexec INT NOT NULL DEFAULT 0,
  flags    INT NOT NULL DEFAULT 0,
  created  DATETIME NULL,
  value    INT NOT NULL DEFAULT 0,
  PRIMARY KEY (jobno),
  UNIQUE KEY (descid, tpl)
) ENGINE=InnoDB;

CREATE TABLE threshold (
  threshid          INT NOT NULL,
  descid            INT NOT NULL DEFAULT 0,
  jobno             INT NOT NULL DEFAULT 0,
  execcount         INT NOT NULL DEFAULT 0,
  enabled           INT NOT NULL DEFAULT 0,
  thresholdexceeded INT NOT NULL DEFAULT 0,
  lastin            INT NOT NULL DEFAULT 0,
  lastout           INT NOT NULL DEFAULT 0,
  lastexecdt        DATETIME NULL,
  lastexectime      INT NOT NULL DEFAULT 0,
  average           DOUBLE NOT NULL DEFAULT 0,
  lastsampleno      INT NOT NULL DEFAULT 0,
  alarmdt           DATETIME NULL,
  alarmtime         INT NOT NULL DEFAULT 0,
  PRIMARY KEY (threshid),
  UNIQUE KEY (jobno),
  KEY (descid)
) ENGINE=InnoDB;

CREATE TABLE network (
  nwid      INT NOT NULL AUTO_INCREMENT,            -- AutoConfigure inserts without it
  networkid INT NOT NULL,
  name      VARCHAR(40) NOT NULL DEFAULT '',
  usecount  INT NOT NULL DEFAULT 0,
  netgroup  INT NOT NULL DEFAULT 0,
  agent     VARCHAR(40) NOT NULL DEFAULT '',        -- IP of the group's remote ping daemon, or ''
  PRIMARY KEY (nwid),
  UNIQUE KEY (networkid)                            -- AutoConfigure relies on a second network 1 failing
) ENGINE=InnoDB;

CREATE TABLE scanrange (
  networkid     INT NOT NULL DEFAULT 0,
  ipaddressfrom VARCHAR(16) NOT NULL DEFAULT '',
  ipaddressto   VARCHAR(16) NOT NULL DEFAULT '',
  topparent     VARCHAR(16) NOT NULL DEFAULT '',
  netmask       VARCHAR(16) NOT NULL DEFAULT '',
  isnew         INT NOT NULL DEFAULT 0,
  KEY (networkid)
) ENGINE=InnoDB;

CREATE TABLE properties (
  propid  INT NOT NULL AUTO_INCREMENT,
  reftype VARCHAR(32) NOT NULL DEFAULT '',          -- 'System' or 'Desc'
  refid   INT NOT NULL DEFAULT 0,                   -- 0, or the device's descid
  refname VARCHAR(64) NOT NULL DEFAULT '',
  name    VARCHAR(64) NOT NULL DEFAULT '',
  value   VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (propid),
  KEY (reftype, refid)
) ENGINE=InnoDB;

CREATE TABLE scanport (
  scanid        INT NOT NULL,
  descid        INT NOT NULL DEFAULT 0,
  protocol      VARCHAR(16) NOT NULL DEFAULT '',    -- 'SNMP', 'HTTP', 'FTP', 'Telnet'
  portno        INT NOT NULL DEFAULT 0,
  portnochanged INT NOT NULL DEFAULT 0,
  isportopen    INT NOT NULL DEFAULT 0,
  flags         INT NOT NULL DEFAULT 0,
  PRIMARY KEY (scanid),
  UNIQUE KEY (descid, protocol)                     -- a replaced pair gets a new scanid
) ENGINE=InnoDB;

CREATE TABLE strings (
  rowindex INT NOT NULL,
  string   VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (rowindex)
) ENGINE=InnoDB;

-- ---------------- event log ----------------

CREATE TABLE event (
  eventid     INT NOT NULL AUTO_INCREMENT,
  descid      INT NOT NULL DEFAULT 0,
  occurred    DATETIME NOT NULL,
  ipaddress   VARCHAR(16) NOT NULL DEFAULT '',
  description VARCHAR(255) NOT NULL DEFAULT '',
  type        INT NOT NULL DEFAULT 0,               -- 0 info, 1 admin, 2 device, 3 threshold
  class       INT NOT NULL DEFAULT 0,
  PRIMARY KEY (eventid),
  KEY (descid)
) ENGINE=InnoDB;

CREATE TABLE event_arch LIKE event;

-- ---------------- statistics ----------------

CREATE TABLE adjthr (
  threshid         INT NOT NULL,
  tpl              INT NOT NULL DEFAULT 0,
  enabled          INT NOT NULL DEFAULT 1,          -- inserts leave it out
  sampleno         INT NOT NULL DEFAULT 0,
  v1thr            FLOAT NOT NULL DEFAULT 0,
  v2thr            FLOAT NOT NULL DEFAULT 0,
  currentstate     INT NOT NULL DEFAULT 0,
  reportedstate    INT NOT NULL DEFAULT 0,
  reportedsampleno INT NOT NULL DEFAULT 0,
  speed            FLOAT NOT NULL DEFAULT 0,
  PRIMARY KEY (threshid),
  KEY (sampleno)
) ENGINE=InnoDB;

CREATE TABLE adjthrsample (
  threshid INT NOT NULL,
  sampleno INT NOT NULL,                            -- minutes since the epoch
  v1       FLOAT NOT NULL DEFAULT 0,
  v2       FLOAT NOT NULL DEFAULT 0,
  v1pk     FLOAT NOT NULL DEFAULT 0,
  v2pk     FLOAT NOT NULL DEFAULT 0,
  PRIMARY KEY (threshid, sampleno),
  KEY (sampleno)
) ENGINE=InnoDB;

CREATE TABLE adjthrsample_arch LIKE adjthrsample;  -- filled by insert ... select *

-- ---------------- control ----------------

CREATE TABLE zzmarker (                             -- a row: database complete; empty: being restored
  dummy INT NOT NULL,
  PRIMARY KEY (dummy)
) ENGINE=InnoDB;

CREATE TABLE aamarker (                             -- a row: scanning on
  dummy INT NOT NULL,
  PRIMARY KEY (dummy)
) ENGINE=InnoDB;

CREATE TABLE modification (                         -- requests queued by the web pages
  mod_id   INT NOT NULL AUTO_INCREMENT,
  command  VARCHAR(255) NOT NULL DEFAULT '',
  parent   INT NOT NULL DEFAULT 0,
  child    INT NOT NULL DEFAULT 0,
  mod_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (mod_id)
) ENGINE=InnoDB;

CREATE TABLE oidval (                               -- written as "replace into oidval values (7 values)"
  ip        VARCHAR(40) NOT NULL,
  oid       VARCHAR(255) NOT NULL,
  disporder INT NOT NULL DEFAULT 0,
  disptext  VARCHAR(255) NOT NULL DEFAULT '',
  type      VARCHAR(40) NOT NULL DEFAULT '',
  value     VARCHAR(255) NOT NULL DEFAULT '',
  updated   DATETIME NOT NULL,
  PRIMARY KEY (ip, oid)
) ENGINE=InnoDB;

-- ---------------- housekeeping procedures called by the poller ----------------
-- Nothing sets event.class, so every event stays in class 0 and the poller's own trimming of
-- the event table applies; nothing is moved to the archives.

DELIMITER //
CREATE PROCEDURE refineEventLog() BEGIN END //
CREATE PROCEDURE cull_event_archive() BEGIN END //
CREATE PROCEDURE cull_adjthrsample_archive() BEGIN END //
DELIMITER ;

-- ---------------- seed rows of a new database ----------------

INSERT INTO zzmarker VALUES (1);
INSERT INTO aamarker VALUES (1);
-- 1-4 last registration data, 6 licence-exceeded flag
INSERT INTO strings (rowindex, string) VALUES (1,''), (2,''), (3,''), (4,''), (5,''), (6,'0');
INSERT INTO properties (reftype, refid, refname, name, value) VALUES
  ('System', 0, 'SNMP',  'readCommunity',      'public'),
  ('System', 0, 'email', 'emailAddress',       ''),
  ('System', 0, 'email', 'sendAlarms',         '0'),
  ('System', 0, 'email', 'sendEmailDelayTime', '30'),
  -- SMTP server for all mail (IvUtil.EmailTask); no smtpUser means no login
  ('System', 0, 'email', 'smtpHost',           '127.0.0.1'),
  ('System', 0, 'email', 'smtpPort',           '25'),
  ('System', 0, 'email', 'smtpFrom',           ''),
  ('System', 0, 'email', 'smtpUser',           ''),
  ('System', 0, 'email', 'smtpPassword',       '');
-- root 1 and, linked under it, an off-network placeholder so the root always has a child
INSERT INTO descriptor (descid, networkid, desctype) VALUES (1, 0, 'G'), (2, -1, 'G');
INSERT INTO desclink (linkid, parent, child) VALUES (1, 1, 2);
-- one network scanning this machine; change the range and top parent to your own network
INSERT INTO network (networkid, name) VALUES (1, 'Network 1');
INSERT INTO scanrange (networkid, ipaddressfrom, ipaddressto, topparent, netmask, isnew)
  VALUES (1, '127.0.0.1', '127.0.0.1', '127.0.0.1', '255.0.0.0', 1);
