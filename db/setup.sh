#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when it is missing, starts it, and creates the
# database "ks" with user "ks" (password "ks") and the KS tables.
set -euo pipefail
cd "$(dirname "$0")"

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q "^$ver main"; then
    pg_createcluster "$ver" main >/dev/null
fi
pg_ctlcluster "$ver" main start 2>/dev/null || true
for i in $(seq 30); do
    pg_isready -q -h localhost && break
    sleep 1
done

psql_pg() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtA $*"; }
if [ -z "$(psql_pg "-c \"select 1 from pg_roles where rolname = 'ks'\"")" ]; then
    psql_pg "-c \"create user ks with password 'ks'\""
fi
if [ -z "$(psql_pg "-c \"select 1 from pg_database where datname = 'ks'\"")" ]; then
    psql_pg "-c \"create database ks owner ks\""
fi
PGPASSWORD=ks psql -v ON_ERROR_STOP=1 -q -h localhost -U ks -d ks -f schema.sql
echo "PostgreSQL is running, database ks ready"
