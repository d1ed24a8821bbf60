#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) right after maven-dependency-plugin
# has copied every AAR into target/aar/{main,test}/.
#  0. unzip each X.aar into target/aar/{main,test}/X/
#  1. each AAR's classes.jar (+ libs/*.jar) -> target/classes (main) or target/test-classes (test)
#  2. aapt: app res + every AAR's res -> target/robolectric/resources.ap_, and R.java for
#     every library package (same ids as in the .ap_); the app's own R.java is hand-written,
#     so aapt's copy is only compared with it, not compiled
#  3. com/android/tools/test_config.properties for Robolectric (binary resources mode)
# Needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res).
set -euo pipefail
BASE=$1 T=$2
FW=/usr/share/android-framework-res/framework-res.apk
cd "$BASE"
MANIFEST=src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

# 0. unpack
for a in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  [ -e "$a" ] || continue
  d="${a%.aar}"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; unzip -qo "$a" -d "$d"
    # aapt (v1) lacks aapt2's <id name="x"/> shorthand, and Debian's framework-res.apk
    # (API 29) lacks android:lStar (API 31), named in androidx.core's ColorStateListItem
    # styleable: a local attr android_lStar keeps the R field ColorStateListItem_android_lStar
    [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#' {} +
    touch "$d"
  fi
done

# 1. classes (stamp: redo only when the unpacked AARs changed)
stamp="$T/aar/.classes-done"
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aar" -name classes.jar -newer "$stamp" | head -1)" ]; then
  for scope in main test; do
    dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
    mkdir -p "$dest"
    for d in "$T/aar/$scope"/*/; do
      for j in "$d"classes.jar "$d"libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$dest"
      done
    done
  done
  touch "$stamp"
fi

# 2. resources. The manifest packaged into the .ap_ (Robolectric reads activities from it)
# Test manifest = app manifest + the <application> children of the test AARs' manifests
# (ui-test-manifest's ComponentActivity, androidx.test's bootstrap activities).
mkdir -p "$T/robolectric"; TM="$T/robolectric/AndroidManifest.xml"
{ sed '/<\/application>/,$d' "$MANIFEST"
  for m in "$T"/aar/test/*/AndroidManifest.xml; do sed -n '/<application>/,/<\/application>/p' "$m" | sed '1d;$d'; done
  sed -n '/<\/application>/,$p' "$MANIFEST"; } > "$TM"
RES=() PKGS=()
for d in "$T"/aar/main/*/ "$T"/aar/test/*/; do
  [ -d "${d}res" ] && RES+=(-S "${d}res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
done
GEN="$T/generated-sources/aapt"
rm -rf "$GEN"; mkdir -p "$GEN"
ASSETARGS=(); [ -d src/main/assets ] && ASSETARGS=(-A src/main/assets)
aapt package -f --auto-add-overlay -M "$TM" -S src/main/res "${RES[@]}" "${ASSETARGS[@]}" -I "$FW" \
  -F "$T/robolectric/resources.ap_" -J "$GEN" -m \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
APP_R="$GEN/${APP_PKG//.//}/R.java"
ids() { awk '/class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
  /int [A-Za-z0-9_]+ *= *0x/ { match($0, /int [A-Za-z0-9_]+/); n = substr($0, RSTART + 4, RLENGTH - 4)
    match($0, /0x[0-9a-fA-F]+/); print t "/" n "=" tolower(substr($0, RSTART, RLENGTH)) }' "$1" | sort; }
HAND=src/main/java/${APP_PKG//.//}/R.java
if [ -f "$HAND" ]; then
  bad=$(comm -23 <(ids "$HAND") <(ids "$APP_R"))
  [ -z "$bad" ] || { echo "hand-written R.java disagrees with aapt (fix res/values/public.xml):"; echo "$bad"; exit 1; } >&2
  rm -f "$APP_R"
fi

# 3. Robolectric's test config (paths are absolute: generated, never committed)
mkdir -p "$T/test-classes/com/android/tools" "$T/robolectric/assets"
ASSETS=src/main/assets; [ -d "$ASSETS" ] || ASSETS="$T/robolectric/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$TM
android_merged_resources=$BASE/src/main/res
android_merged_assets=$(cd "$ASSETS" && pwd)
android_resource_apk=$T/robolectric/resources.ap_
android_custom_package=$APP_PKG
EOF
