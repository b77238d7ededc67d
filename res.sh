#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that maven-dependency-plugin
# copied, puts their classes on the class path (target/classes, target/test-classes), links the
# resources with aapt2 into target/resources.ap_ with an R class for every library package,
# writes Robolectric's test_config.properties, and makes the stand-in server's certificate and
# the trust store that the JVMs of the tests and the start use.
set -euo pipefail
fw="$1"
cd "$(dirname "$0")"
t=target
stamp=$t/res.stamp
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml res.sh stable-ids.txt -newer "$stamp" 2>/dev/null)" ]; then
  exit 0
fi
rm -rf $t/aar $t/res-zip $t/generated-sources/r $t/assets
mkdir -p $t/aar $t/res-zip $t/generated-sources/r $t/classes $t/test-classes $t/assets
pkgs=(); zips=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for a in $t/aar-$kind/*.aar; do
    n=$(basename "$a" .aar); d=$t/aar/$n
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # META-INF stays: Kotlin finds top-level functions through its *.kotlin_module files
      if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
    done
    # the AARs' assets go into the apk, as a device build merges them (pdfbox-android's fonts, cmaps)
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." $t/assets/; fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # API 29's framework lacks android:lStar
      grep -rl 'lStar' "$d/res" | xargs -r sed -i '/lStar/d' || true
      aapt2 compile --dir "$d/res" -o $t/res-zip/$n.zip
      zips+=(-R $t/res-zip/$n.zip)
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt2 compile --dir src/main/res -o $t/res-zip/app.zip
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -o $t/resources.ap_ -I "$fw" --manifest src/main/AndroidManifest.xml --auto-add-overlay -A $t/assets \
  --java $t/generated-sources/r --extra-packages "$extra" --stable-ids stable-ids.txt \
  $t/res-zip/app.zip "${zips[@]}"
# the first commit's R.java stays, with its numbers
rm -f $t/generated-sources/r/cn/mellatec/health/R.java
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=cn.mellatec.health
P
# certificate of the stand-in server (stubs/server.py) for 127.0.0.1, trusted by the JVMs
s=$t/stub; mkdir -p $s
if [ ! -f $s/trust.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=127.0.0.1 \
    -addext subjectAltName=IP:127.0.0.1,DNS:localhost -keyout $s/key.pem -out $s/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias stub -file $s/cert.pem -keystore $s/trust.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null
  # the JDK's own roots too, so nothing else loses trust
  keytool -importkeystore -noprompt -srckeystore "$(dirname "$(dirname "$(readlink -f "$(which java)")")")/lib/security/cacerts" \
    -srcstorepass changeit -destkeystore $s/trust.p12 -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1 || true
fi
touch "$stamp"
