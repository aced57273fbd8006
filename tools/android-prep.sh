#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources (see pom.xml), after
# maven-dependency-plugin copied the AARs to TARGET/aar/{main,test}.
#  1. classes.jar (+ libs/*.jar) of every AAR -> TARGET/classes (main) or TARGET/test-classes
#  2. aapt: R.java for the app and for every library package -> TARGET/generated-sources/r,
#     and the resource apk TARGET/resources.ap_ (app res + all library res)
#  3. TARGET/test-classes/com/android/tools/test_config.properties for Robolectric
# Needs Debian's packages aapt and android-framework-res.
set -euo pipefail
base=$1 target=$2 pkg=$3
aar=$target/aar
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "android-prep: need aapt and $framework (apt-get install aapt android-framework-res)" >&2; exit 1; }

unz() { if command -v unzip >/dev/null; then unzip -qo "$@"; else (f=$1; shift; d=${@: -1}; mkdir -p "$d" && cd "$d" && jar xf "$f"); fi; }

# 1. classes
libs=()
for scope in main test; do
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  mkdir -p "$out"
  for f in "$aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    [ $scope = test ] && [ -e "$aar/main/$name.aar" ] && continue
    d=$aar/x/$name
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unz "$f" -d "$d"; fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unz "$j" -d "$out"
    done
    # a library with resources gets its R class and its res into the apk
    if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then libs+=("$d"); fi
  done
done

# 2. aapt
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
res_args=(-S "$base/src/main/res")
packages=()
for d in "${libs[@]}"; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$pkg" ] && packages+=("$p")
  [ -d "$d/res" ] || continue
  # a patched copy: Debian's aapt (v1, API 29) predates some things that AARs now hold:
  #  - <id name=".."/> in values (activity 1.12, core-viewtree 1.0, lifecycle-runtime/-viewmodel
  #    2.10, savedstate 1.4, navigationevent 1.0): "Found tag id where item is expected"
  #  - <attr name="android:lStar"/> (an API 31 attr) in core 1.17's ColorStateListItem
  #    styleable: R generation (-J) fails "unable to find attribute android:lStar"
  #  media3, coil, lottie, appcompat, material3, wechat, tinker need nothing more
  r=$aar/res/$(basename "$d"); rm -rf "$r"; mkdir -p "$r"; cp -r "$d/res/." "$r/"
  find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  res_args+=(-S "$r")
done
# Debian's aapt knows the attributes of API 29: it gets a copy of the manifest without the
# newer foregroundServiceType values (microphone is API 30); Robolectric reads the manifest itself
mkdir -p "$target/aapt"; manifest=$target/aapt/AndroidManifest.xml
sed -E 's/ android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$manifest"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$framework" \
  "${res_args[@]}" -A "$base/src/main/assets" \
  --extra-packages "$extra" \
  -m -J "$gen" -F "$target/resources.ap_"

# 3. Robolectric's view of the app
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$pkg
PROPS
