#!/bin/sh
# Unpacks the app's AAR dependencies (copied to target/aar by the build), puts their classes on the
# class path (target/classes), and makes R classes and the resource table for the app and each library.
set -e
t=target
rm -rf $t/aar-x && mkdir -p $t/aar-x $t/generated-sources/r $t/classes
res=""; pkgs=""
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar)
  unzip -qo $a classes.jar 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'
  # the old aapt reads <item type="id"> where newer tools write <id>, and knows no android:lStar (API 31)
  [ -d $d/res ] && find $d/res -name "*.xml" -path "*values*" -exec sed -i -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} + && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -F $t/resources.ap_ -J $t/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "com.meldelix.services.compliance.complianceviewcontroller$pkgs"
