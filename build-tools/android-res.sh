#!/usr/bin/env bash
# Unpacks the AAR dependencies, links the app's and the libraries' resources with aapt1 into R classes
# and target/resources.ap_, and writes the Robolectric config that points at them.
# Usage: android-res.sh <basedir> <R package> <framework-res.apk>
set -euo pipefail
base=$1 pkg=$2 framework=$3
target=$base/target
for tool in aapt unzip java; do
  command -v $tool >/dev/null || { echo "android-res.sh: $tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "android-res.sh: $framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

# Support-library names of libraries not yet on AndroidX, and their AndroidX names.
support_to_androidx=$(grep -v '^#' "$base/build-tools/support-to-androidx.txt" | tr '\n' ' ')
asm_cp=$target/build-tools/asm.jar:$target/build-tools/asm-commons.jar

mkdir -p "$target/aar" "$target/aar-classes" "$target/aar-test-classes" "$target/classes" "$target/test-classes"
unpack() { # <aar> <classes dir>: unpacks once; prints the folder when it was new
  local aar=$1 classes=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  [ -d "$dir" ] && return 0
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    if unzip -p "$dir/classes.jar" | grep -a 'android/support/' >/dev/null; then
      java -cp "$asm_cp" "$base/build-tools/Remap.java" "$dir/classes.jar" "$dir/classes-androidx.jar" $support_to_androidx
      mv "$dir/classes-androidx.jar" "$dir/classes.jar"
    fi
    unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true
    # Kotlin finds a library's top-level functions through its module file
    unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$classes" 2>/dev/null || true
  fi
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true; }
  done
  [ -d "$dir/res" ] && echo "$dir/res"
  return 0
}
new_res=()
for aar in "$target"/aar-files/main/*.aar; do
  [ -f "$aar" ] || continue
  while read -r res; do [ -n "$res" ] && new_res+=("$res"); done < <(unpack "$aar" "$target/aar-classes")
done
for aar in "$target"/aar-files/test/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$target/aar-files/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$target/aar-test-classes" >/dev/null
done
[ ${#new_res[@]} -gt 0 ] && java "$base/build-tools/AarResFix.java" "${new_res[@]}"
cp -r "$target/aar-classes/." "$target/classes/"
cp -r "$target/aar-test-classes/." "$target/test-classes/"

# aapt1: the app's res first, each library's res as an overlay; one R class per library package.
res_args=() extra=()
for dir in "$target"/aar/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
# libraries' assets too (libphonenumber's metadata, which the country code picker reads)
for dir in "$target"/aar/*/assets; do [ -d "$dir" ] && asset_args+=(-A "$dir"); done
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$target/resources.ap_"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
