#!/bin/bash
# Builds what Gradle's Android plugin would: puts the AARs' classes on the class paths, makes R with
# Debian's aapt from the app's and the libraries' resources, and tells Robolectric where they are.
set -e
base="$1"; target="$base/target"
rm -rf "$target/aar/x" "$target/aar/res" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=(); packages=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aar/x/$name"
  mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  out="$target/test-classes"
  if [ -f "$target/aar/main/$name.aar" ]; then out="$target/classes"; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  [ "$out" = "$target/classes" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    mkdir -p "$target/aar/res/$name"; cp -r "$dir/res/." "$target/aar/res/$name"
    find "$target/aar/res/$name" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$target/aar/res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.belritro.org
PROPS
