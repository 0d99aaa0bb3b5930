#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes for javac and the tests, their
# res/ for aapt) and compiles the app's resources with Debian's aapt into R classes and
# target/resources.ap_. The committed R classes of the app and of androidx.cardview stay the ones
# compiled, so aapt's copies of those two are removed.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar-res" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

unpack_classes() { # aar, folder
    if unzip -l "$1" classes.jar > /dev/null 2>&1; then
        unzip -qo -p "$1" classes.jar > "$target/aar-res/classes.jar"
        unzip -qo "$target/aar-res/classes.jar" -x 'META-INF/*' -d "$2" 2> /dev/null || [ $? -eq 11 ]
    fi
}

res_args=()
packages=()
for aar in "$target"/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    unpack_classes "$aar" "$target/classes"
    if unzip -l "$aar" 'res/*' > /dev/null 2>&1; then
        unzip -qo "$aar" 'res/*' -d "$target/aar-res/$name"
        res_args+=(-S "$target/aar-res/$name/res")
    fi
    packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)")
done
for aar in "$target"/aar/test/*.aar; do
    unpack_classes "$aar" "$target/test-classes"
done

# aapt 1 reads an older syntax than some of these libraries use.
find "$target/aar-res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name=#<item type="id" name=#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
find "$target/aar-res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
rm -f "$target/generated-sources/r/com/dravoro/translationpen/R.java" \
      "$target/generated-sources/r/androidx/cardview/R.java"
