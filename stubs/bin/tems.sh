#!/usr/bin/env bash
# Stand-in for starting a monitoring server (a host program that can't be had here).
# tems.sh <home> <cms>: starts a background process that stays alive, writes its id to
# <home>/config/<host>_ms_<cms>.pid and prints it; the caller ends it by that id.
set -eu
sleep infinity > /dev/null 2>&1 < /dev/null &
mkdir -p "$1/config"
echo $! > "$1/config/$(hostname)_ms_$2.pid"
echo $!
