#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project directory, after
# maven-dependency-plugin copied the AARs to target/aar/main (compile scope) and target/aar/test.
#  1. AAR classes.jar (+ libs/*.jar) -> unpacked into target/classes (test-only AARs: target/test-classes),
#     the one directory that kotlinc, javac and surefire all have on their class path already.
#  2. AAR res/ -> copied, made aapt1-compatible (tools/aapt1-compat.py), linked with the app's res by
#     Debian's aapt 10 against framework-res.apk (API 29) -> target/aapt/resources.ap_ + R.txt + atws/app/R.java
#  3. R.java for every library package (tools/lib-r.py), all R classes compiled by javac into target/classes.
#  4. target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources).
# Needs: Debian packages aapt + android-framework-res, unzip, python3, and the JDK's javac.
set -euo pipefail
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need Debian packages aapt and android-framework-res" >&2; exit 1; }

manifest_package() { tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p'; }
APP_PKG=$(manifest_package $MANIFEST)

rm -rf $T/aar/x $T/aar/x-test $T/aar/classes $T/aapt
mkdir -p $T/aar/x $T/aar/classes $T/aapt/gen $T/classes $T/test-classes/com/android/tools

# --- 1. classes -------------------------------------------------------------------------------
unpack_classes() {   # $1 = aar, $2 = extracted dir, $3 = class output dir
  local jar
  for jar in "$2/classes.jar" "$2"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -Z1 "$jar" | grep -v '/$' | grep -vx 'META-INF/MANIFEST.MF' >> $T/aar/entries.txt || true
    unzip -q -o "$jar" -d "$3" -x 'META-INF/MANIFEST.MF'
  done
}
: > $T/aar/entries.txt
n_main=0; n_test=0
for aar in $T/aar/main/*.aar; do
  name=$(basename "$aar" .aar); x=$T/aar/x/$name
  mkdir -p "$x"; unzip -q -o "$aar" -d "$x"
  unpack_classes "$aar" "$x" $T/aar/classes; n_main=$((n_main+1))
done
for aar in $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$T/aar/main/$name.aar" ] && continue
  x=$T/aar/x-test/$name; mkdir -p "$x"; unzip -q -o "$aar" -d "$x"
  unpack_classes "$aar" "$x" $T/test-classes; n_test=$((n_test+1))
done
dups=$(sort $T/aar/entries.txt | uniq -d | wc -l)
echo "android-prepare: classes of $n_main AARs -> $T/classes, $n_test test-only AARs -> $T/test-classes ($dups duplicate entries)"
[ "$dups" -eq 0 ] || { sort $T/aar/entries.txt | uniq -d | head -20; echo "android-prepare: WARNING: AARs overlap, last one won" >&2; }

# --- 2. resources -------------------------------------------------------------------------------
# public names of the API-29 framework, for aapt1-compat.py
aapt dump resources "$FW" 2>/dev/null \
  | grep -oE "spec resource 0x[0-9a-f]+ android:[a-z-]+/[A-Za-z0-9_.]+: flags=0x[4-7][0-9a-f]{7}" \
  | awk '{print $4}' | sed 's/:$//' | sort -u > $T/aapt/framework-public.txt
RES_ARGS=(); LIB_R_ARGS=(); LIB_DIRS=()
for x in $T/aar/x/*/; do
  x=${x%/}
  [ -d "$x/res" ] || continue
  LIB_DIRS+=("$x/res"); RES_ARGS+=(-S "$x/res")
  pkg=$(manifest_package "$x/AndroidManifest.xml")
  [ -n "$pkg" ] && [ -f "$x/R.txt" ] && LIB_R_ARGS+=("$pkg=$x/R.txt")
done
python3 tools/aapt1-compat.py $T/aapt/framework-public.txt "${LIB_DIRS[@]}"
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
for x in $T/aar/x/*/assets; do [ -d "$x" ] && ASSETS+=(-A "$x"); done
aapt package -f -m --auto-add-overlay \
  -M $MANIFEST -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" -I "$FW" \
  -J $T/aapt/gen -F $T/aapt/resources.ap_ --output-text-symbols $T/aapt \
  2> >(grep -v -e '^$' -e 'has no default translation' >&2)
echo "android-prepare: aapt linked src/main/res + ${#LIB_DIRS[@]} AAR res folders -> $T/aapt/resources.ap_"

# --- 3. R classes --------------------------------------------------------------------------------
python3 tools/lib-r.py $T/aapt/R.txt $T/aapt/gen "${LIB_R_ARGS[@]}"
# the app's R classes stay open, so that the code's other names for them (app.resources.StringIds,
# ViewIds, ...) are subclasses that read the same table
sed -i 's/public static final class /public static class /' $T/aapt/gen/${APP_PKG//./\/}/R.java
find $T/aapt/gen -name R.java > $T/aapt/r-sources.txt
javac -nowarn -encoding UTF-8 --release 17 -d $T/aar/classes @$T/aapt/r-sources.txt
# target/aar/classes keeps the libraries alone (tools/trycompile.py reads it); the build's output starts from it
cp -r $T/aar/classes/. $T/classes/
echo "android-prepare: compiled $(wc -l < $T/aapt/r-sources.txt) R classes ($APP_PKG.R and library R) into $T/classes"

# --- 4. Robolectric ------------------------------------------------------------------------------
# Robolectric 4.18.1 reads exactly these three keys (assets come from the resource apk, see aapt -A above).
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=$APP_PKG
EOF
