#!/usr/bin/env bash
# Maven's exec step before compiling: unpacks the AAR libraries that maven-dependency-plugin copied
# into target/aar (main ones into target/classes, test-only ones into target/test-classes), links
# the app's and the libraries' resources with Debian's aapt into target/resources.ap_, compiles the
# libraries' R classes, and tells Robolectric where the manifest and resources are.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aarx" "$T/gen-r"
mkdir -p "$T/aarx" "$T/gen-r" "$T/classes" "$T/test-classes/com/android/tools"
pkgs=()
res=()
for a in "$T"/aar/all/*.aar; do
    n=$(basename "$a" .aar)
    d="$T/aarx/$n"
    unzip -q -o "$a" -d "$d"
    out="$T/classes"
    [ -e "$T/aar/main/$n.aar" ] || out="$T/test-classes"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
        # aapt 10 reads neither the <id name="x"/> shorthand nor API 31's android:lStar.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$d/res")
    fi
done
# Foreground service types newer than the API 29 framework-res are left out of aapt's copy only.
mkdir -p "$T/aapt"
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" -I "$FW" \
    -S src/main/res "${res[@]}" -F "$T/resources.ap_" -J "$T/gen-r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java is in src/main/java; only the libraries' R classes are compiled here.
rm -rf "$T/gen-r/com/fenraro/work"
javac -nowarn -d "$T/classes" $(find "$T/gen-r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.fenraro.work
P
