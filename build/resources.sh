#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (it can't put an AAR on a class path), builds the resources and R
# with aapt, writes Robolectric's test_config.properties, and makes the stand-in server's certificate.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
aar=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S "$base/src/main/res")
packages=()
rm -rf "$aar/unpacked"
for f in "$aar"/main/*.aar "$aar"/test/*.aar; do
  dir=$aar/unpacked/$(basename "$f" .aar)
  [ -d "$dir" ] && continue
  classes=$target/classes
  case $f in "$aar"/test/*) classes=$target/test-classes ;; esac
  mkdir -p "$dir" "$classes"
  unzip -qo "$f" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  [ "$classes" = "$target/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt v1 refuses <id name="x"/> in values files
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" \
  -A "$base/src/main/assets" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=air.kukulive.mailnow
PROPS

# The stand-in server's self-signed certificate, for both hosts that stubs/hosts points at this machine
if [ ! -f "$target/stub-trust.p12" ]; then
  keytool -genkeypair -keystore "$target/stub-server.p12" -storepass changeit -alias stub -keyalg RSA \
    -dname CN=m.mailapp.example -ext SAN=dns:m.mailapp.example,dns:status.statuspage.example -validity 3650
  keytool -exportcert -keystore "$target/stub-server.p12" -storepass changeit -alias stub -file "$target/stub.cer"
  keytool -importcert -noprompt -keystore "$target/stub-trust.p12" -storepass changeit -alias stub -file "$target/stub.cer"
fi
