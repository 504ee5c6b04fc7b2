#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the library AARs that copy-dependencies put in
# target/aars, links the app's and the libraries' resources with Debian's aapt into R.java and
# target/resources.ap_, and writes the config Robolectric reads from the test class path.
# Usage: android-build.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")" && pwd)

# classes.jar (and libs/*.jar) of each AAR go into the class folder of its scope; res/ and the
# manifest go beside it for aapt.
unpack() {
    local scope=$1 classes=$2
    mkdir -p "$classes"
    for aar in "$target/aars/$scope"/*/*.aar; do
        [ -e "$aar" ] || continue
        local dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then
                unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
            fi
        done
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# aapt 1 rejects <id name=..> in some library values files.
res_args=()
packages=()
for dir in "$target/aars/main"/*/*/; do
    dir=${dir%/}
    [ -f "$dir/AndroidManifest.xml" ] || continue
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id /<item type="id" /g' -e 's#</id>#</item>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.prironex.wey_tek
EOF
