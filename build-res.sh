#!/bin/sh
# Unpacks the AARs (target/aar) into target/classes and makes R and target/resources.ap_ with aapt (see BUILD.md).
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES="-S src/main/res"
PKGS=""
for aar in $T/aar/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
        done
        # aapt v1 knows <item type="id" name="x"/>, not the newer <id name="x"/>.
        for v in "$dir"/res/values*/*.xml; do
            if [ -f "$v" ]; then sed -i 's/<id name=/<item type="id" name=/g' "$v"; fi
        done
        touch "$dir"
    fi
    if [ -d "$dir/res" ]; then
        RES="$RES -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        PKGS="${PKGS:+$PKGS:}$pkg"
    fi
done
# One aapt call for the app and every library, so all R classes share the same ids
# (skipped when no resource, library or build file changed since the last one).
if [ ! -f $T/resources.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml $T/aar pom.xml build-res.sh \
        -newer $T/resources.ap_ 2>/dev/null | head -n 1)" ]; then
    aapt package -f -m --auto-add-overlay --non-constant-id -J $T/generated-sources/r \
        -M src/main/AndroidManifest.xml $RES \
        -I /usr/share/android-framework-res/framework-res.apk \
        --extra-packages "$PKGS" -F $T/resources.ap_ || { rm -f $T/resources.ap_; exit 1; }
fi
B=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$B/$T/resources.ap_
android_custom_package=app.joytronik.com
PROPS
