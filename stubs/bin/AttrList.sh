#!/usr/bin/env bash
# Replacement for the installation's attribute lister. AttrList.sh <SQLLIB folder>
# For each k*.atr of the sibling ATTRLIB/ folder, prints "<name without .atr> <value>" for each of
# its "affinity <value>" lines.
for atr in "$1"/../ATTRLIB/k*.atr; do
  [ -f "$atr" ] || continue
  awk -v name="$(basename "$atr" .atr)" '$1 == "affinity" { sub(/^[ \t]*affinity[ \t]+/, ""); print name " " $0 }' "$atr"
done
