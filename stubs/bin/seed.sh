#!/usr/bin/env bash
# Stand-in for the monitoring server's seeding tool and the server behind it (host programs that
# can't be had here). seed.sh <cms> [<address> <port> <protocol>] <file in tables/cicatrsq/SQLLIB>
# The installation folder is the one above this bin/. A server's state is what it has been seeded
# with, in <home>/tems/<cms>.seeded; every call is logged in <home>/tems/seed.log.
set -u
home=$(cd "$(dirname "$0")/.." && pwd)
cms=$1
sql=$home/tables/cicatrsq/SQLLIB/${!#}
mkdir -p "$home/tems"
state=$home/tems/$cms.seeded
touch "$state"
echo "$*" >> "$home/tems/seed.log"
[ -f "$sql" ] || { echo "seed.sh: $sql not found" >&2; exit 1; }
if grep -q 'O4SRV.INODESTS' "$sql"; then
  echo "$cms ${TEMS_VERSION:-06.30.00}"
elif grep -q 'SELECT COUNT(AFFINITIES' "$sql"; then
  if grep -q 'SYSTEM.PARMA' "$sql"; then
    affinities=$(tr -d '\n' < "$sql" | sed -n 's/.*"AFFSYS","\([^"]*\)".*/\1/p' | tr ',' '\n')
  else
    affinities=$(sed -n 's/.*AFFINITIES LIKE "\([^"]*\)".*/\1/p' "$sql")
  fi
  count=0
  while read -r affinity; do
    [ -n "$affinity" ] && grep -qF -- "$affinity" "$state" && count=$((count + 1))
  done <<< "$affinities"
  echo "Row Count: $count"
else
  cat "$sql" >> "$state"
  echo "Statements processed: $(grep -o ';' "$sql" | wc -l)"
fi
