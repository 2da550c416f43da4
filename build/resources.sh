#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that it copied to target/aar, puts their classes
# in the class output folders, makes R and the resources apk with aapt, and tells Robolectric where
# the manifest, assets and resources are. Also makes the catalog stand-in's key.
set -euo pipefail
t=target
res=()
packages=()
for scope in main test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    mkdir -p "$out"
    for aar in $t/aar/$scope/*.aar; do
        name=$(basename "$aar" .aar)
        [ $scope = test ] && [ -f "$t/aar/main/$name.aar" ] && continue
        dir=$t/aar/unpacked/$name
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --custom-package com.example.theme4 \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_

# The catalog stand-in's TLS key, for the app's catalog address; the tests trust it.
[ -f $t/catalog.p12 ] || keytool -genkeypair -alias catalog -keyalg RSA -dname CN=catalog \
    -ext san=ip:203.0.113.10 -validity 3650 -keystore $t/catalog.p12 -storetype PKCS12 \
    -storepass catalog -keypass catalog

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example.theme4
EOF
