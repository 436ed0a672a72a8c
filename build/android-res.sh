#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test},
# puts their classes on the class path (target/classes resp. target/test-classes)
# and compiles the app's + libraries' resources with aapt (v1) into
# target/resources.ap_, generating R.java for the app and every library package.
# usage: android-res.sh <project.basedir> <app-package>
set -euo pipefail
BASE=$1; APP_PKG=$2
T="$BASE/target"
FRAMEWORK="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-unpacked"
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=(); RTXT=()
# aapt v1 does not know two aapt2-era spellings found in AndroidX AARs; rewrite them
# to their aapt v1 equivalents (same meaning):
#  <id name="x"/>                        -> <item type="id" name="x"/>
#  <attr format="float" name="android:alpha"/> (re-declaring a framework attr
#  inside a declare-styleable)           -> <attr name="android:alpha"/>
#  "@id/x" in layouts etc.               -> "@+id/x"
fix_values() {
  [ -d "$1" ] || return 0
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
  # aapt v1 fails on forward references to ids declared later in a layout
  # (@id/x before @+id/x); @+id/x means the same and always resolves
  find "$1" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}
unpack() {  # $1 = aar file, $2 = class output dir
  local aar=$1 out=$2 name d
  name=$(basename "$aar" .aar); d="$T/aar-unpacked/$name"
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    fix_values "$d/res"
    touch "$d/.done"
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    # exit code 11 = "nothing matched" (e.g. no META-INF in the jar): fine
    unzip -qq -o "$j" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  local pkg
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then PKGS+=("$pkg"); RTXT+=("$d/R.txt"); fi
  return 0
}
shopt -s nullglob
for aar in "$T"/aar/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do unpack "$aar" "$T/test-classes"; done
rm -rf "$T/generated-sources/r" "$T/aapt-symbols"; mkdir -p "$T/generated-sources/r" "$T/aapt-symbols"
# 1) compile all resources; R.java + R.txt for the app package only
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  --output-text-symbols "$T/aapt-symbols" \
  -F "$T/resources.ap_"
# 2) one small R.java per library package, holding only the symbols of that
#    library's R.txt with the final ids from the app's R.txt (what --extra-packages
#    would do, but --extra-packages copies every symbol into every R: ~100 MB of
#    source for appcompat+material, and javac needs ~30 s more)
gen_r() {  # $1 = library R.txt, $2 = package
  local dir="$T/generated-sources/r/${2//.//}"
  mkdir -p "$dir"
  awk -v pkg="$2" -v verbose="${ANDROID_RES_VERBOSE:-}" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; jt[k] = $1; next }
    { k = $2 " " $3
      if (!(k in val)) {  # listed in the AAR R.txt but no such resource in the AAR: keep the field (avoids NoSuchFieldError)
        missing++; jt[k] = $1; val[k] = ($1 == "int[]") ? "{ }" : "0" }
      if (!($2 in seen)) { seen[$2] = 1; types[++nt] = $2 }
      body[$2] = body[$2] "    public static final " jt[k] " " $3 " = " val[k] ";\n" }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (i = 1; i <= nt; i++) { t = types[i]; printf "  public static final class %s {\n%s  }\n", t, body[t] }
      print "}"
      if (missing && verbose) printf "%s: %d symbols of its R.txt have no resource (set to 0)\n", pkg, missing > "/dev/stderr"
    }' "$T/aapt-symbols/R.txt" "$1" > "$dir/R.java"
}
declare -A DONE=()
for i in "${!PKGS[@]}"; do
  pkg=${PKGS[$i]}; rtxt=${RTXT[$i]}
  [ -s "$rtxt" ] || continue                 # library without resources: no R
  [ -n "${DONE[$pkg]:-}" ] && continue
  DONE[$pkg]=1
  gen_r "$rtxt" "$pkg"
done
