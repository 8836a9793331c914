#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has
# copied the AARs to target/aars/{main,all}. It
#  1. unzips every AAR and puts the classes of its classes.jar (and libs/*.jar) into
#     target/classes (main AARs) or target/test-classes (test-only AARs), so that kotlinc,
#     javac and surefire see them without any class-path tricks;
#  2. runs Debian's aapt over src/main/res plus the res/ of every AAR, against the API 29
#     framework-res.apk, producing R.java for the app and every library package (same ids)
#     and the compiled resources target/app.ap_ for Robolectric's binary resource mode;
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd)
T=${1:-$BASE/target}
ANDROID_ALL=${2:?path of the android-all jar (for the ids of framework resources newer than API 29)}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=${APP_PACKAGE:-com.dalnonia.ianygo}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

STAMP=$T/aars/.done
INPUTS=("$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$T/aars/main" "$T/aars/all" "$BASE/tools")
if [ -f "$STAMP" ] && [ -z "$(find "${INPUTS[@]}" -newer "$STAMP" -print -quit)" ]; then
  exit 0   # nothing changed since the last run
fi

# 1. unzip AARs ------------------------------------------------------------------
rm -rf "$T/aars/x"; mkdir -p "$T/aars/x" "$T/classes" "$T/test-classes"
for f in "$T"/aars/all/*.aar; do
  n=$(basename "$f" .aar)
  d=$T/aars/x/$n; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  if [ -f "$T/aars/main/$n.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
  done
done

# 2. aapt ----------------------------------------------------------------------------
# Library res/ copies, with what API-29 aapt can't parse taken out (see filter below).
RES_ARGS=(); PKGS=()
for d in "$T"/aars/x/*/; do
  n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a library needs an R class only if it has resources (R.txt lists them)
  if [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    python3 "$BASE/tools/filter-res.py" "$d/res" "$T/aars/res/$n"
    RES_ARGS+=(-S "$T/aars/res/$n")
  fi
done
# unnamed: the app's own code also reads its resources as unnamed.R
EXTRA=$(printf '%s\n' "${PKGS[@]}" unnamed | grep -vx "$APP_PACKAGE" | sort -u | paste -sd: -)
LOG=$T/aars/aapt.log
run_aapt() { # aapt prints hundreds of harmless "ResourceType W" lines: show its output only on failure
  if ! aapt "$@" > "$LOG" 2>&1; then grep -v 'ResourceType W' "$LOG" >&2; echo "aapt failed, full log: $LOG" >&2; exit 1; fi
}
# Framework resources newer than API 29 that the AARs refer to (android:lStar, @android:color/system_*):
# a generated extra include for package "android", with the real ids taken from android-all.
python3 "$BASE/tools/framework-shim.py" "$T/aars/shim" "$FRAMEWORK" "$ANDROID_ALL" "$BASE/src/main/res" "${RES_ARGS[@]/#-S/}" >/dev/null
run_aapt package -f -x -M "$T/aars/shim/AndroidManifest.xml" -S "$T/aars/shim/res" -F "$T/aars/framework-shim.apk"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
run_aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -I "$T/aars/framework-shim.apk" \
  -J "$T/generated-sources/r" --extra-packages "$EXTRA" \
  -F "$T/app.ap_"

# 3. Robolectric's test config ---------------------------------------------------------
CFG=$T/generated-test-resources/android/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$T/app.ap_
android_custom_package=$APP_PACKAGE
EOF
touch "$STAMP"
