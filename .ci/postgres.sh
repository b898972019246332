#!/usr/bin/env bash
# Starts the machine's PostgreSQL on localhost:5432 and makes sure the role cc_rbac_api
# (password cc_rbac_api, LOGIN, CREATEDB) exists, as utils.PostgresDbTestBed needs. Idempotent.
set -euo pipefail

if ! command -v pg_ctlcluster >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi

# Debian's default pg_hba allows password (scram/md5) logins over TCP from 127.0.0.1 and ::1;
# add such a line for the role if a changed pg_hba lacks it.
for hba in /etc/postgresql/*/main/pg_hba.conf; do
  if [ -f "$hba" ] && ! grep -Eq '^host[[:space:]]+all[[:space:]]+(all|cc_rbac_api)[[:space:]]+127\.0\.0\.1/32[[:space:]]+(md5|scram-sha-256)' "$hba"; then
    sed -i '1i host all cc_rbac_api 127.0.0.1/32 scram-sha-256' "$hba"
  fi
done

service postgresql start
for _ in $(seq 1 30); do
  if su postgres -c "psql -qAtc 'select 1'" >/dev/null 2>&1; then
    break
  fi
  sleep 1
done
service postgresql reload >/dev/null

su postgres -c "psql -v ON_ERROR_STOP=1 -qAt" <<'SQL'
DO $$
BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'cc_rbac_api') THEN
    CREATE ROLE cc_rbac_api LOGIN CREATEDB PASSWORD 'cc_rbac_api';
  ELSE
    ALTER ROLE cc_rbac_api LOGIN CREATEDB PASSWORD 'cc_rbac_api';
  END IF;
END
$$;
SQL
echo "PostgreSQL is up; role cc_rbac_api is ready."
