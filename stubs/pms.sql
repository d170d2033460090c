-- The product's database as the stand-in install holds it: the tables the tray reads and
-- writes, a table with rows and a stored procedure for backup and restore to work on.
CREATE DATABASE pms DEFAULT CHARACTER SET utf8mb4;
USE pms;
CREATE TABLE external_mailbox_setting (
  id INT PRIMARY KEY,
  external_sender_email VARCHAR(100),
  external_sender_name VARCHAR(100),
  external_email_host VARCHAR(100),
  external_send_isopen TINYINT,
  external_link_url VARCHAR(255)
) ENGINE=InnoDB;
CREATE TABLE migration_record (
  task VARCHAR(200) PRIMARY KEY,
  running_time DATETIME
) ENGINE=InnoDB;
CREATE TABLE project (
  id INT PRIMARY KEY,
  name VARCHAR(100)
) ENGINE=InnoDB;
INSERT INTO project VALUES (1, '项目一'), (2, '项目二'), (3, '项目三');
DELIMITER ;;
CREATE PROCEDURE project_count()
BEGIN
  SELECT COUNT(*) AS '项目数' FROM project;
END;;
DELIMITER ;
