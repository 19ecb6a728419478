#!/usr/bin/env bash
# Android steps of the Maven build that Maven plugins cannot do (run by exec-maven-plugin in
# generate-sources; all inputs come from the environment, see pom.xml):
#  1. unzip every AAR that maven-dependency-plugin copied to $BUILD_DIR/android/aar/{main,test}
#     and put its classes.jar + libs/*.jar classes into target/classes (main) or
#     target/test-classes (test), where kotlinc, javac and Surefire find them;
#  2. aapt2: compile src/main/res and the main AARs' res folders, link them against
#     framework-res.apk (+ a stub for newer framework attributes) into a resource APK,
#     and write the libraries' R.java (one per AAR package) to $R_SOURCES_DIR.
#     The R classes committed under src/main/java are not regenerated; their ids are pinned
#     with aapt2 --stable-ids so the APK matches them;
#  3. write com/android/tools/test_config.properties for Robolectric's binary resources.
set -euo pipefail

: "${BUILD_DIR:?}" "${JAVA_SRC_DIR:?}" "${MANIFEST:?}" "${RES_DIR:?}" "${ASSETS_DIR:?}"
: "${FRAMEWORK_RES:?}" "${R_SOURCES_DIR:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}"
AAPT2=${AAPT2:-aapt2}
EXTRA_R_PACKAGES=${EXTRA_R_PACKAGES:-}
# Framework attributes newer than the framework-res.apk we link against (API 29), with their
# public ids (from android.R.attr of android-all 35). AAR resources reference them.
EXTRA_FRAMEWORK_ATTRS=${EXTRA_FRAMEWORK_ATTRS:-"lStar:0x01010647:float"}

for tool in "$AAPT2" unzip; do
  command -v "$tool" >/dev/null || { echo "android-prepare: '$tool' not found (apt-get install -y aapt unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-prepare: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }
[ -f "$MANIFEST" ] || { echo "android-prepare: $MANIFEST missing" >&2; exit 1; }

OUT=$BUILD_DIR/android
EXPLODED=$OUT/exploded

# ---- 1. AARs: explode, and copy their classes onto the class paths ----
explode() { # $1 = main|test, $2 = classes output folder
  local set=$1 classes=$2 aar name dir jar stamp
  mkdir -p "$classes" "$EXPLODED/$set" "$OUT/stamps/$set"
  for aar in "$OUT/aar/$set"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$EXPLODED/$set/$name
    stamp=$OUT/stamps/$set/$name
    if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ] || [ ! -d "$classes/META-INF" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
      done
      touch "$stamp"
    fi
  done
}
# a different set of AARs (a version changed, one was added or removed): start from empty class
# folders, so that no class of an old AAR stays behind (the compile phases refill them)
aar_list=$(cd "$OUT/aar" && ls -1 main/*.aar test/*.aar 2>/dev/null || true)
if [ "$aar_list" != "$(cat "$OUT/aar-list.txt" 2>/dev/null)" ]; then
  rm -rf "$EXPLODED" "$OUT/stamps" "$CLASSES_DIR" "$TEST_CLASSES_DIR"
  printf '%s\n' "$aar_list" >"$OUT/aar-list.txt"
fi
explode main "$CLASSES_DIR"
explode test "$TEST_CLASSES_DIR"

# ---- 2. resources ----
rm -rf "$OUT/compiled" "$OUT/framework-extras" "$R_SOURCES_DIR"
mkdir -p "$OUT/compiled" "$OUT/framework-extras/res/values" "$R_SOURCES_DIR"

manifest_package() { sed -nE 's/(^|.*[[:space:]])package="([^"]*)".*/\2/p' "$1" | head -n 1; }
APP_PACKAGE=$(manifest_package "$MANIFEST")   # also the package of every resource in the APK
[ -n "$APP_PACKAGE" ] || { echo "android-prepare: no package= in $MANIFEST" >&2; exit 1; }

# 2a. compile the libraries' resources (one overlay each) and collect their packages
overlays=() packages=() assets=()
for dir in "$EXPLODED"/main/*/; do
  name=$(basename "$dir")
  pkg=$(manifest_package "$dir/AndroidManifest.xml")
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    "$AAPT2" compile --dir "$dir/res" -o "$OUT/compiled/lib-$name.zip"
    overlays+=(-R "$OUT/compiled/lib-$name.zip")
  fi
  [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
done
# 2b. the app's resources come last: they override the libraries'
if [ -d "$RES_DIR" ] && [ -n "$(find "$RES_DIR" -type f -print -quit)" ]; then
  "$AAPT2" compile --dir "$RES_DIR" -o "$OUT/compiled/app.zip"
  overlays+=(-R "$OUT/compiled/app.zip")
fi
[ -d "$ASSETS_DIR" ] && assets=(-A "$ASSETS_DIR" "${assets[@]}")

# 2c. stub package 'android' (id 0x01) declaring the newer framework attributes, used with -I only
{
  echo '<resources>'
  for spec in $EXTRA_FRAMEWORK_ATTRS; do
    IFS=: read -r aname aid aformat <<<"$spec"
    echo "  <attr name=\"$aname\" format=\"$aformat\"/>"
    echo "  <public type=\"attr\" name=\"$aname\" id=\"$aid\"/>"
  done
  echo '</resources>'
} >"$OUT/framework-extras/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  >"$OUT/framework-extras/AndroidManifest.xml"
"$AAPT2" compile --dir "$OUT/framework-extras/res" -o "$OUT/framework-extras/res.zip"
"$AAPT2" link -x --manifest "$OUT/framework-extras/AndroidManifest.xml" \
  -o "$OUT/framework-extras.apk" "$OUT/framework-extras/res.zip"

# 2d. committed R classes: keep their ids (stable ids) and do not regenerate them
committed_r=$(grep -rlE --include=R.java '^public final class R( |\{|$)' "$JAVA_SRC_DIR" || true)
: >"$OUT/stable-ids.txt"
skip_packages=()
for f in $committed_r; do
  skip_packages+=("$(sed -n 's/^package \([A-Za-z0-9_.]*\);.*/\1/p' "$f" | head -n 1)")
  awk -v app="$APP_PACKAGE" '
    /static final class [a-z_]+/ { match($0, /class [a-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6); next }
    type != "" && type != "styleable" && /static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+) *;/ {
      line = $0; sub(/.*int /, "", line); split(line, kv, / *= */); name = kv[1]; value = kv[2]; sub(/ *;.*/, "", value)
      if (value ~ /^0x/) { hex = tolower(value) } else { hex = sprintf("0x%08x", value) }
      if (type == "style") gsub(/_/, ".", name)
      printf "%s:%s/%s = %s\n", app, type, name, hex
    }' "$f" >>"$OUT/stable-ids.txt"
done
sort -u -o "$OUT/stable-ids.txt" "$OUT/stable-ids.txt"
conflicts=$(cut -d' ' -f1 "$OUT/stable-ids.txt" | uniq -d)
if [ -n "$conflicts" ]; then
  echo "android-prepare: committed R classes give different ids to: $conflicts" >&2; exit 1
fi

# 2e. link
# EXTRA_R_PACKAGES (comma/colon separated): more packages that get the same R class, e.g. the
# namespace of a former library module whose R class is not committed
for pkg in ${EXTRA_R_PACKAGES//[,:]/ }; do packages+=("$pkg"); done
extra_packages=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
"$AAPT2" link -o "$OUT/resources.ap_" \
  -I "$FRAMEWORK_RES" -I "$OUT/framework-extras.apk" \
  --manifest "$MANIFEST" --auto-add-overlay \
  --stable-ids "$OUT/stable-ids.txt" --emit-ids "$OUT/emitted-ids.txt" \
  --java "$R_SOURCES_DIR" --extra-packages "$extra_packages" \
  --output-text-symbols "$OUT/R.txt" \
  "${assets[@]}" "${overlays[@]}"
for pkg in "$APP_PACKAGE" "${skip_packages[@]}"; do
  rm -f "$R_SOURCES_DIR/${pkg//.//}/R.java"
done

# ---- 3. Robolectric binary resources ----
mkdir -p "$TEST_CLASSES_DIR/com/android/tools"
cat >"$TEST_CLASSES_DIR/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_resources=$RES_DIR
android_merged_assets=$ASSETS_DIR
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-prepare: $(ls "$OUT/aar/main" | wc -l) main + $(ls "$OUT/aar/test" 2>/dev/null | wc -l) test AARs," \
  "$(find "$R_SOURCES_DIR" -name R.java | wc -l) library R classes, $(wc -l <"$OUT/stable-ids.txt") pinned ids, $OUT/resources.ap_"
