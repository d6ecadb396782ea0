#!/usr/bin/env bash
# CI: a MariaDB server on 127.0.0.1:3306 for the mysql storage tests, with database `questory` and user
# `questory` (password $QUESTORY_DB_PASSWORD, default "questory"). Installs mariadb-server when missing, runs
# it without systemd from its own data folder ($QUESTORY_DB_DIR), and is safe to run again.
set -euo pipefail
DIR=${QUESTORY_DB_DIR:-/tmp/questory-mariadb}
PASS=${QUESTORY_DB_PASSWORD:-questory}
SOCK=$DIR/mysqld.sock
SUDO=; [ "$(id -u)" -eq 0 ] || SUDO=sudo

if ! command -v mariadbd >/dev/null && ! [ -x /usr/sbin/mariadbd ]; then
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q --no-install-recommends mariadb-server
fi
export PATH=$PATH:/usr/sbin
up() { mariadb-admin --no-defaults -h127.0.0.1 -P3306 -uping ping >/dev/null 2>&1; }

if ! up; then
  RUNAS=$(id -un); [ "$RUNAS" = root ] && id mysql >/dev/null 2>&1 && RUNAS=mysql
  mkdir -p "$DIR"
  if [ ! -d "$DIR/data/mysql" ]; then
    mariadb-install-db --no-defaults --datadir="$DIR/data" --user="$RUNAS" --auth-root-authentication-method=normal \
      --skip-test-db >"$DIR/install.log" 2>&1 || { cat "$DIR/install.log"; exit 1; }
  fi
  [ "$(id -u)" -eq 0 ] && chown -R "$RUNAS" "$DIR"
  setsid nohup mariadbd --no-defaults --datadir="$DIR/data" --socket="$SOCK" --pid-file="$DIR/mysqld.pid" \
    --bind-address=127.0.0.1 --port=3306 --user="$RUNAS" >"$DIR/mysqld.log" 2>&1 </dev/null &
  for _ in $(seq 60); do up && break; sleep 0.5; done
  up || { echo "MariaDB did not start:"; tail -20 "$DIR/mysqld.log"; exit 1; }
fi

SQL="CREATE DATABASE IF NOT EXISTS questory;
CREATE USER IF NOT EXISTS 'questory'@'127.0.0.1' IDENTIFIED BY '$PASS';
CREATE USER IF NOT EXISTS 'questory'@'localhost' IDENTIFIED BY '$PASS';
ALTER USER 'questory'@'127.0.0.1' IDENTIFIED BY '$PASS';
ALTER USER 'questory'@'localhost' IDENTIFIED BY '$PASS';
GRANT ALL PRIVILEGES ON questory.* TO 'questory'@'127.0.0.1';
GRANT ALL PRIVILEGES ON questory.* TO 'questory'@'localhost';
FLUSH PRIVILEGES;"
# our own server (root without password on its socket), else a server already running (root by socket)
if [ -S "$SOCK" ] && mariadb --no-defaults -uroot --socket="$SOCK" -e "SELECT 1" >/dev/null 2>&1; then
  mariadb --no-defaults -uroot --socket="$SOCK" -e "$SQL"
else
  $SUDO mariadb -uroot -e "$SQL"
fi
mariadb --no-defaults -h127.0.0.1 -P3306 -uquestory -p"$PASS" questory -e "SELECT 1" >/dev/null
echo "MariaDB ready on 127.0.0.1:3306 (database questory, user questory)"
