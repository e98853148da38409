-- The Klocwork server's database for the stand-in's project "demo", whose original name is demo.app-v1:
-- its shared database with the file names that traces refer to, and the user kw that KWInspectReport connects as.
CREATE DATABASE IF NOT EXISTS demo_app_v1__shared;
CREATE TABLE IF NOT EXISTS demo_app_v1__shared.entity (ueid INT PRIMARY KEY, name VARCHAR(1024));
REPLACE INTO demo_app_v1__shared.entity (ueid, name) VALUES (10, 'src/main.c'), (11, 'src/util.c'), (12, 'src/io.c');
CREATE USER IF NOT EXISTS 'kw'@'localhost' IDENTIFIED BY 'kwpass';
CREATE USER IF NOT EXISTS 'kw'@'127.0.0.1' IDENTIFIED BY 'kwpass';
GRANT SELECT ON demo_app_v1__shared.* TO 'kw'@'localhost', 'kw'@'127.0.0.1';
