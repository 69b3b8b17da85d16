#!/bin/sh
# Run by exec-maven-plugin after dependency:copy has put the AndroidX AARs/JARs into target/dependency:
# unpacks their classes and makes the R classes and the resource apk that Robolectric reads.
set -e
T=target
for f in $T/dependency/*.jar; do unzip -qo $f -d $T/classes; done
for f in $T/dependency/*.aar; do d=${f%.aar}; unzip -qo $f -d $d; [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $T/classes; done
# aapt 1 (Debian, API 29): it knows no <id name=".."/> shorthand and no android:lStar (API 31, androidx.core).
sed -i -e '/android:lStar/d' -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' $T/dependency/*/res/values*/*.xml
PKGS=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/dependency/*/AndroidManifest.xml | sort -u | paste -sd: -)
RES=$(for d in $T/dependency/*/res; do printf -- '-S %s ' $d; done)
mkdir -p $T/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $PKGS -J $T/r -F $T/app.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
