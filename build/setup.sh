#!/usr/bin/env bash
# Installs what a new machine lacks for building and testing: Debian's aapt and framework
# resources, Maven, and ping. The Android device's /system/bin/ping, which NetworkUtils runs,
# is provided here as a link to Debian's ping.
set -euo pipefail
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v mvn >/dev/null || need+=(maven)
command -v ping >/dev/null || need+=(iputils-ping)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
if [ ! -e /system/bin/ping ]; then
  mkdir -p /system/bin
  ln -s "$(command -v ping)" /system/bin/ping
fi
