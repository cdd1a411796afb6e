#!/usr/bin/env bash
# Installs, configures and starts a local Firebird 3 server for this project and creates its databases:
#   armbodb - the fenrebex example (TestConnect), table arm_bo_config, SYSDBA / masterkey;
#   esiadp  - the internal app's (esia_dp) database, user ESIADP / esiadp, schema from
#             esia_dp/src/main/sql/esiadp.sql (recreated when that script changes).
# Jaybird 2.2 speaks the old wire protocol, so legacy authentication is switched on.
# Run as root; running it again is harmless.
set -euo pipefail
cd "$(dirname "$0")/.."

CONF=/etc/firebird/3.0
DATA=/var/lib/firebird/3.0/data
SCHEMA=esia_dp/src/main/sql/esiadp.sql

if ! command -v isql-fb >/dev/null || [ ! -x /usr/sbin/fbguard ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq firebird3.0-server firebird3.0-utils >/dev/null
fi

set_conf() { # key value
    if grep -qE "^\s*$1\s*=" $CONF/firebird.conf; then
        sed -i -E "s|^\s*$1\s*=.*|$1 = $2|" $CONF/firebird.conf
    else
        echo "$1 = $2" >> $CONF/firebird.conf
    fi
}
set_conf AuthServer "Srp, Legacy_Auth"
set_conf UserManager "Srp, Legacy_UserManager"
set_conf WireCrypt Enabled
for alias in armbodb esiadp; do
    grep -qE "^$alias\s*=" $CONF/databases.conf || echo "$alias = $DATA/$alias.fdb" >> $CONF/databases.conf
done

up() { (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null; }

MARK=/var/lib/firebird/3.0/system/legacy-sysdba.done
if [ ! -f $MARK ]; then
    # the legacy SYSDBA login is set in the security database directly, while the server is down
    if up; then pkill -x fbguard || true; pkill -x firebird || true; sleep 2; fi
    echo "create or alter user SYSDBA password 'masterkey' using plugin Legacy_UserManager; commit;" |
        su -s /bin/sh firebird -c "isql-fb -q -user SYSDBA /var/lib/firebird/3.0/system/security3.fdb"
    touch $MARK
fi
if ! up; then
    install -d -o firebird -g firebird -m 0770 /tmp/firebird /run/firebird3.0
    su -s /bin/sh firebird -c "/usr/sbin/fbguard -daemon -forever"
    for i in $(seq 1 30); do up && break; sleep 1; done
fi
up || { echo "Firebird did not start" >&2; exit 1; }

fbsql() { isql-fb -q -user SYSDBA -password masterkey "$@"; }

if [ ! -f $DATA/armbodb.fdb ]; then
    fbsql <<SQL
create database 'localhost:armbodb' default character set WIN1251;
create table arm_bo_config (id integer not null primary key, name varchar(100));
insert into arm_bo_config (id, name) values (1, 'test');
commit;
SQL
fi

sum=$(md5sum "$SCHEMA" | cut -d' ' -f1)
if [ "$(cat $DATA/esiadp.schema.md5 2>/dev/null)" != "$sum" ]; then
    [ -f $DATA/esiadp.fdb ] && echo "drop database;" | fbsql localhost:esiadp
    fbsql <<SQL
create database 'localhost:esiadp' default character set UTF8;
create or alter user ESIADP password 'esiadp' using plugin Legacy_UserManager;
commit;
SQL
    fbsql -ch UTF8 -i "$SCHEMA" localhost:esiadp
    echo "$sum" > $DATA/esiadp.schema.md5
fi
echo "Firebird is up on localhost:3050"
