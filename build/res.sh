#!/bin/bash
# Unpacks the library AARs, mends their resources for Debian's aapt (v1), makes R for the app and
# the libraries, the resources apk Robolectric reads, and puts the library classes on the class path.
set -e
T=${1:-target}
rm -rf $T/aar $T/gen; mkdir -p $T/aar $T/gen
for f in $T/deps/*.aar; do n=$(basename $f .aar); mkdir -p $T/aar/$n; (cd $T/aar/$n && unzip -q -o ../../deps/$n.aar); done
# aapt v1 knows API 29 at most: drop folders for newer platforms
find $T/aar/*/res -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
for v in $T/aar/*/res/values*/*.xml; do
  perl -0pi -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g' "$v"
done
# aapt v1 refuses a format on an android: attr and a forward @id reference
perl -pi -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g' $T/aar/*/res/values/values.xml
# android:lStar is newer than aapt's platform: an app attr of the same field name stands in for it
perl -pi -e 's/<attr name="android:lStar"\s*\/>/<attr format="float" name="android_lStar"\/>/g' $T/aar/*/res/values/values.xml
perl -pi -e 's/"\@id\//"\@+id\//g' $T/aar/*/res/layout*/*.xml 2>/dev/null || true
S=""; for d in $T/aar/*/res; do [ -d $d ] && S="$S -S $d"; done
pk=$(for m in $T/aar/*/AndroidManifest.xml; do grep -o 'package="[^"]*"' $m | cut -d'"' -f2; done | sort -u | tr '\n' ':' | sed 's/:$//')
# the app's assets and the libraries' (e.g. libphonenumber's metadata) go into one folder
rm -rf $T/assets; mkdir -p $T/assets
for d in $T/aar/*/assets src/main/assets; do [ -d $d ] && cp -r $d/. $T/assets/; done
A="-A $T/assets"
aapt package -f -m --auto-add-overlay -J $T/gen -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  --extra-packages $pk:br.com.taxidigitaltdpt:com.facebook.login -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
# library classes go on the class path by way of the output folder
mkdir -p $T/classes
for j in $T/aar/*/classes.jar; do a=$(realpath $j); (cd $T/classes && unzip -q -o $a -x "META-INF/*" 2>/dev/null || true); done
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=net.midemex\n' "$(realpath $T)/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
