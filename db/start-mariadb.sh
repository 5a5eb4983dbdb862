#!/usr/bin/env bash
# Installs (when missing) and starts Debian's MariaDB, then creates the dbcp database and user.
# Run as root; safe to run again.
set -e
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS dbcp;
CREATE USER IF NOT EXISTS 'dbcp'@'localhost' IDENTIFIED BY 'dbcp';
GRANT ALL ON *.* TO 'dbcp'@'localhost';
SQL
