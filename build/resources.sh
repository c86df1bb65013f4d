#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aars, compiles their resources and the app's with aapt2, links them into
# target/resources.ap_ (what Robolectric loads) and generates R for the library packages.
# The app's own R is the hand-written one; src/main/stable-ids.txt keeps its ids.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/flat" "$t/generated-sources/r" "$t/classes" "$t/test-classes" "$t/tmp"

libs=()
for scope in compile test; do
    dest="$t/classes"
    [ "$scope" = test ] && dest="$t/test-classes"
    for f in "$t/aars/$scope"/*.aar; do
        [ -e "$f" ] || continue
        n=$(basename "$f" .aar)
        unzip -qo "$f" -d "$t/aar/$n"
        if [ -f "$t/aar/$n/classes.jar" ]; then
            unzip -qo "$t/aar/$n/classes.jar" -d "$dest" -x 'META-INF/*'
        fi
        if [ "$scope" = compile ] && [ -n "$(ls -A "$t/aar/$n/res" 2>/dev/null)" ]; then
            aapt2 compile --dir "$t/aar/$n/res" -o "$t/flat/$n.zip"
            libs+=("$t/flat/$n.zip")
        fi
    done
done

aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link -o "$t/resources.ap_" -I "$framework_res" \
    --manifest src/main/AndroidManifest.xml "${assets[@]}" --auto-add-overlay \
    --java "$t/generated-sources/r" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout:androidx.coordinatorlayout:androidx.core:androidx.recyclerview:androidx.transition:androidx.viewpager2:com.google.android.material \
    --stable-ids src/main/stable-ids.txt \
    "${libs[@]}" -R "$t/flat/app.zip"
rm -f "$t/generated-sources/r/com/daltelor/phone/R.java"

root=$(pwd)
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$root/$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.daltelor.phone
EOF
