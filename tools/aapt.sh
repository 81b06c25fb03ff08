#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their res/ folders and
# package names to one aapt call that generates R (the app's and each AAR's) and links the resources for Robolectric.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target; mkdir -p $T/classes $T/generated-sources/r $T/res $T/aar-x
RES=(-S src/main/res); PKGS=()
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
PKGS+=(com.jieli.lib.stream)  # its R.string.app_name is read by PhotoShowActivity
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${RES[@]}" \
  ${EXTRA:+--extra-packages "$EXTRA"} -I "$FRAMEWORK" -F $T/res/resources.ap_
