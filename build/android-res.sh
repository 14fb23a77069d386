#!/bin/bash
# Build step run by the pom (generate-sources): puts the AARs' classes on the class path and links
# the app's resources with the AARs' ones into target/resources.ap_ (Robolectric loads it) with
# Debian's aapt. The given R.java files are compiled as they are; aapt's R is kept only for the
# AAR packages.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/src-main
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
for kind in main test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for f in $T/aars/$kind/*.aar; do
    [ -e "$f" ] || continue
    d=$T/aar/$(basename "$f" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -e "$j" ]; then unzip -qo "$j" -d $dest 2>/dev/null || [ $? -le 11 ]; fi
      done
      rm -f $dest/META-INF/*.SF $dest/META-INF/*.RSA $dest/META-INF/*.DSA
      # aapt v1 rejects <id name="x"/> inside values
      if [ -d "$d/res" ]; then find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +; fi
      # and forward references to ids declared later in a layout
      if [ -d "$d/res/layout" ]; then sed -i 's#"@id/#"@+id/#g' "$d"/res/layout/*.xml; fi
    fi
  done
done
# android:lStar is newer than framework-res (API 29): a one-attr package supplies its real id
L=$T/lstar
if [ ! -f $L/lstar.apk ]; then
  mkdir -p $L/res/values
  cat > $L/AndroidManifest.xml <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
  cat > $L/res/values/attrs.xml <<'X'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
X
  aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -I $FW -F $L/lstar.apk
fi
python3 build/public-ids.py
S=(-S $T/res); PK=()
# the given androidx.recyclerview and gms.maps R.java stand for their packages
for d in $T/aar/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    case "$p" in androidx.recyclerview|com.google.android.gms.maps) ;; *) PK+=("$p");; esac
  fi
done
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${S[@]}" \
  -I $FW -I $L/lstar.apk --extra-packages "$(IFS=:; echo "${PK[*]}")" "${A[@]}" \
  -J $T/generated-sources/r -F $T/resources.ap_ 2> $T/aapt.log || { grep -v "ResourceType W" $T/aapt.log; exit 1; }
rm -rf $T/generated-sources/r/com/tellelio
