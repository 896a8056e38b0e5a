#!/usr/bin/env bash
# Puts the AARs' classes on the class path, makes R and the resource package with Debian's aapt,
# and writes Robolectric's test_config.properties. Run by Maven at generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

unpack() { # $1: list of AARs, $2: folder for their classes
    local aar name dir
    mkdir -p "$2"
    tr ':' '\n' < "$1" | while read -r aar; do
        [ -n "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$T/aar/$name
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        fi
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'; done
        echo "$name"
    done
}

main=$(unpack $T/aar/main.txt $T/classes)
comm -13 <(tr ':' '\n' < $T/aar/main.txt | sort) <(tr ':' '\n' < $T/aar/test.txt | sort) | tr '\n' ':' > $T/aar/test-only.txt
unpack $T/aar/test-only.txt $T/test-classes >/dev/null

res_args=() packages=()
for name in $main; do
    dir=$T/aar/$name
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $T/generated-sources/aapt -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=aab.descargarmusica
EOF

# The replacement server's HTTPS certificate, trusted by the test JVM (surefire's argLine).
if [ ! -f $T/stub-server.jks ]; then
    keytool -genkeypair -keystore $T/stub-server.jks -storepass changeit -keypass changeit -alias stub-server \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=127.0.0.1" -ext "SAN=IP:127.0.0.1,DNS:localhost" >/dev/null 2>&1
fi
