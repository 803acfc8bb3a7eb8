#!/bin/bash
# Unpacks the classes of each AAR into target/classes and compiles the resources of the app and its AARs with aapt.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r
res=() pkgs=()
for f in $t/aar/*.aar; do
  a=${f%.aar}
  rm -rf $a && unzip -qo $f -d $a
  if [ -f $a/classes.jar ]; then unzip -qo $a/classes.jar -d $t/classes -x 'META-INF/*' || [ $? = 11 ]; fi
  if [ -d $a/res ]; then res+=(-S $a/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml | head -1)); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r --extra-packages "fi.selbenix.maggio:$extra" -F $t/resources.ap_
