#!/bin/bash
# Unpacks the AAR dependencies (classes into target/classes) and links all resources with aapt:
# com.dm.mmc.R for the app, the same ids for com.elvator.common.R and com.elvator.support.R, and each AAR's R.
set -e
T=${1:-target}
rm -rf $T/aar && mkdir -p $T/aar $T/generated-sources/r $T/classes
S=(); P=(com.elvator.common com.elvator.support)
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); mkdir -p $T/aar/$n; unzip -qo "$a" -d $T/aar/$n
  [ -f $T/aar/$n/classes.jar ] && unzip -qo $T/aar/$n/classes.jar -d $T/classes
  if [ -n "$(ls -A $T/aar/$n/res 2>/dev/null)" ]; then
    S+=(-S $T/aar/$n/res); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml | head -1)")
  fi
done
EP=$(IFS=:; echo "${P[*]}")
rm -rf $T/generated-sources/r.new && mkdir -p $T/generated-sources/r.new
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${S[@]}" \
  --extra-packages "$EP" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r.new -F $T/resources.ap_
rm -rf $T/generated-sources/r && mv $T/generated-sources/r.new $T/generated-sources/r
