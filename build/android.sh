#!/usr/bin/env bash
# The Android part of the build, run by Maven in generate-sources (see pom.xml):
#  1. unpacks each AAR that dependency:copy-dependencies put in target/aar, and its classes into target/classes;
#  2. runs Debian's aapt: R for the app, for the SDK packages the code imports and for every AAR, and the
#     resource table (target/resources.ap_) that Robolectric reads through test_config.properties;
#  3. compiles each stubs/jni/<name>.c into target/jni/lib<name>.so.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
# The R packages the project's code imports besides the manifest's own.
OWN_PACKAGES=be.garmevik.xtra.android.integration.toolkit:com.solmenix.core:com.solmenix.mapping:com.solmenix.retail:com.talbemex.dms

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/jni"

packages=$OWN_PACKAGES
res_dirs=()
for aar in "$T"/aar/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -e "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "../$(basename "$aar")")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$j" ] && (cd "$T/classes" && jar xf "../../$j")
        done
        rm -rf "$T/classes/META-INF"
        touch "$dir/.unpacked"
    fi
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(tr ':' '\n' <<<"$packages" | sort -u | paste -sd:)"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.jalvitia.dev
PROPS

for c in stubs/jni/*.c; do
    [ -e "$c" ] || continue
    name=$(basename "$c" .c)
    gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$T/jni/lib$name.so" "$c" -lm
done
