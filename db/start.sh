#!/usr/bin/env bash
# Starts the MariaDB server that GenericResource connects to (127.0.0.1:8889, user root)
# with the schema loaded. Does nothing if a server already answers there.
set -e
cd "$(dirname "$0")"
PASSWORD='<db-password>'   # the password written in GenericResource
DATA="$PWD/data"
ping() { mariadb-admin -h 127.0.0.1 -P 8889 -u root ping >/dev/null 2>&1; }

ping && exit 0
[ -d "$DATA/mysql" ] || mariadb-install-db --user=root --datadir="$DATA" > install.log 2>&1
mariadbd --user=root --datadir="$DATA" --bind-address=127.0.0.1 --port=8889 \
    --socket="$DATA/mysqld.sock" --pid-file="$DATA/mysqld.pid" > server.log 2>&1 &
for i in $(seq 60); do ping && break; sleep 1; done
sql() { mariadb --socket="$DATA/mysqld.sock" -u root "$@"; }
sql -e "SELECT 1" >/dev/null 2>&1 && sql -e "ALTER USER root@localhost IDENTIFIED BY '$PASSWORD'"
sql -p"$PASSWORD" < minesweeper.sql
