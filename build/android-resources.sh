#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, compiles the app's and their resources with Debian's aapt,
# generates R, and builds the stand-in native library. Called by the pom in generate-sources.
set -eu
target=$1
java_home=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-unpacked"
packages="com.pridevik com.service de.blinkt.openvpn"
res_args=()

unpack() { # aar, class output dir
  local aar=$1 out=$2 dir
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -l "$jar" 2>/dev/null | grep -c '\.class$' > /dev/null || continue
    unzip -qo "$jar" -d "$out" -x "META-INF/*" 2>/dev/null || true
    packages+=" $(unzip -p "$jar" '*.class' | grep -aoE '[A-Za-z0-9_/]+/R\$[a-z]+' | sed 's|/R\$.*||; s|/|.|g' | sort -u | tr '\n' ' ' || true)"
  done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g; s|<attr name="android:lStar"\s*/>||g' {} +
    res_args+=(-S "$dir/res")
  fi
}

for aar in "$target"/aar/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar-test/*.aar; do [ -f "$target/aar/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"; done

extra=$(echo $packages | tr ' ' '\n' | grep -vxE 'android|androidx\.(cardview|coordinatorlayout)|com\.brivevio' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

# android:lStar (API 31) is not in the API 29 framework that aapt links against: core's lStar stands in for it.
grep -rl 'int ColorStateListItem_lStar = ' "$target/generated-sources/r" | xargs sed -i -E 's/(public static final int ColorStateListItem_)lStar = ([0-9]+);/&\n        \1android_lStar = \2;/'

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
EOF

gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" -o "$target/libconfig.so" "$base/stubs/native/config.c"
mkdir -p "$target/native"
for program in tun2socks pdnsd; do
  gcc -o "$target/native/lib$program.so" "$base/stubs/native/program.c"
done
