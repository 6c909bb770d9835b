#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, makes the values files that aapt v1 rejects
# readable to it, and runs Debian's aapt: R.java for the app and each library, and the resource
# APK (assets included) that Robolectric loads. Also makes the wallpaper server's test certificate.
set -euo pipefail
T=target
rm -rf $T/aar $T/aar-classes $T/test-aar-classes
mkdir -p $T/aar $T/aar-classes $T/test-aar-classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(); pkgs=()
for f in $T/aars-all/*.aar; do
  name=$(basename "$f" .aar); d=$T/aar/$name
  unzip -qo "$f" -d "$d"
  if [ ! -f "$T/aars/$name.aar" ]; then  # test scope: classes only
    unzip -qo "$d/classes.jar" -d $T/test-aar-classes; continue
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/aar-classes
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.velnotra.droplet
PROPS
if [ ! -f $T/truststore.p12 ]; then
  keytool -genkeypair -alias wallpapers -keyalg RSA -keysize 2048 -validity 3650 -dname CN=wallpapers.example \
    -ext SAN=dns:wallpapers.example -keystore $T/server.p12 -storetype PKCS12 -storepass droplet -keypass droplet
  keytool -exportcert -alias wallpapers -keystore $T/server.p12 -storepass droplet -file $T/server.cer
  keytool -importcert -noprompt -alias wallpapers -file $T/server.cer -keystore $T/truststore.p12 -storetype PKCS12 -storepass droplet
fi
