#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin has copied every AAR to target/aars/<scope>/<groupId>.<artifactId>.aar
#  1. unzips each AAR to target/aar/<name>/ and puts its classes.jar (and libs/*.jar)
#     on the class path: compile-scope AARs -> target/classes,
#     runtime/test-scope AARs -> target/test-classes
#  2. runs Debian's aapt over src/main/res + the compile-scope AARs' res/ ->
#     R.java for the app package and for every library package that has resources
#     (--extra-packages), and the resource apk that Robolectric loads
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=${1:?basedir}; TARGET=${2:?build dir}
# optional: regex on the AAR file name (groupId.artifactId) of AARs whose classes are
# wanted but whose res/ must stay out of aapt (e.g. a second, clashing appcompat)
CLASSES_ONLY=${3:-}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$TARGET/generated-sources/aapt

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$GEN"

# R.java with every id 0, from an AAR's R.txt, for a library whose resources are left out
r_stub() {
  local p; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1/AndroidManifest.xml" | head -n1)
  mkdir -p "$GEN/${p//.//}"
  awk -v pkg="$p" '
    { t=$2; if (!(t in seen)) { seen[t]=1; order[++n]=t }
      if ($1=="int[]") { v=$0; sub(/^[^{]*/, "", v); body[t]=body[t] "    public static int[] " $3 " = " v ";\n" }
      else body[t]=body[t] "    public static int " $3 " = " $4 ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (i=1;i<=n;i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' "$1/R.txt" > "$GEN/${p//.//}/R.java"
}
res_args=(-S "$BASE/src/main/res")
extra=()
for aarfile in "$TARGET"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aarfile")")
  name=$(basename "$aarfile" .aar)
  dir=$TARGET/aar/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aarfile" -d "$dir"
  case $scope in compile|provided|system) out=$TARGET/classes ;; *) out=$TARGET/test-classes ;; esac
  # aapt1 (Debian's) does not know two things newer AARs (androidx) use in res/values:
  #  <id name="x"/> (aapt2 shorthand) and android:lStar (API 31; framework-res is API 29).
  # Rewrite them; an app attr named android_lStar keeps R.styleable.*_android_lStar.
  if [ -d "$dir/res" ]; then
    { grep -rlE '<id name=|"android:lStar"' "$dir/res" --include='*.xml' || true; } | xargs -r sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = "$TARGET/classes" ] || continue
  if [ -n "$CLASSES_ONLY" ] && [[ $name =~ $CLASSES_ONLY ]]; then
    # no res for it; its code still loads its R class: stub one from R.txt (all ids 0)
    [ -s "$dir/R.txt" ] && r_stub "$dir"
    continue
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  # a library with a non-empty R.txt has code that reads its own R class
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done

# views/TwoLineToggleButton reads the app's styleable as com.aylanetworks.agilelink.R
extra+=(com.aylanetworks.agilelink)
extra_pkgs=$(printf "%s\n" "${extra[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" "${res_args[@]}" "${assets[@]}" \
  -J "$GEN" ${extra_pkgs:+--extra-packages "$extra_pkgs"} \
  -F "$TARGET/resources.ap_"

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$pkg
PROPS
echo "android-prepare: R for $pkg${extra_pkgs:+:$extra_pkgs}; apk $TARGET/resources.ap_"
