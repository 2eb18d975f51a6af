#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpack the androidx AARs' classes, compile the
# resources of the app and its libraries with aapt into target/resources.ap_ plus the libraries'
# R classes, and tell Robolectric where they are.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/generated-r && mkdir -p $T/aar/x $T/generated-r $T/classes $T/test-classes
res=(); pkgs=()
for aar in $T/aar/test/*.aar; do
  n=$(basename "$aar" .aar); x=$T/aar/x/$n
  unzip -qo "$aar" -d "$x"
  out=$T/test-classes; [ -f "$T/aar/main/$n.aar" ] && out=$T/classes
  for j in "$x/classes.jar" "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ -f "$T/aar/main/$n.aar" ] || continue
  if [ -d "$x/res" ]; then
    # aapt v1 with the API 29 framework reads neither <id name/> nor android:lStar.
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FW -J $T/generated-r --extra-packages "$extra" -F $T/resources.ap_
# The app keeps its own hand-written R.java with its ids (pinned in res/values/public.xml).
rm -f $T/generated-r/ru/cyroza/shkola/R.java
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ru.cyroza.shkola
P
