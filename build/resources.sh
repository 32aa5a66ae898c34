#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars and puts their classes on the class paths
# (androidx.test's on the test class path only). Then compiles the app's and the AARs' resources with aapt2, links them into the resource APK that
# Robolectric reads, and writes ru.dom2.app.R and the libraries' R classes (final ids).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
out=$target/aapt2
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

overlays=()
packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    if [ ! -d "$aar" ]; then
        mkdir -p "$aar"
        unzip -q -o "$file" -d "$aar"
        classes=$target/classes
        case "$(basename "$aar")" in androidx.test*) classes=$target/test-classes ;; esac
        mkdir -p "$classes"
        for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
    fi
    name=$(basename "$aar")
    package=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$package" ] && packages+=("$package")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        aapt2 compile --dir "$aar/res" -o "$out/$name.zip"
        overlays+=(-R "$out/$name.zip")
    fi
done

aapt2 compile --dir "$base/src/main/res" -o "$out/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/resources.apk" -I "$framework" \
    --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
    --extra-packages "$extra" -A "$base/src/main/assets" \
    --java "$target/generated-sources/r" "${overlays[@]}" -R "$out/app.zip"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_merged_assets=$base/src/main/assets
android_custom_package=ru.dom2.app
PROPS
