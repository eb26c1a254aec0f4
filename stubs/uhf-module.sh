#!/usr/bin/env bash
# Starts the stand-in UHF module (stubs/uhfmodule, built into target/classes) under socat, joined to a
# pseudo-terminal linked at the device path, with the tags file as the field in front of its antenna.
# Usage: stubs/uhf-module.sh [tags file] [device path]; by default stubs/tags.txt and /dev/ttyHS4.
# It runs until it gets SIGTERM; socat then removes the link. JAVA names the java to run it with.
here=$(cd "$(dirname "$0")" && pwd)
tags=$(realpath "${1:-$here/tags.txt}")
exec socat PTY,link="${2:-/dev/ttyHS4}",rawer EXEC:"${JAVA:-java} -cp $here/../target/classes uhfmodule.UhfModule $tags"
