#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes onto the class path, resources for aapt), then
# makes the R classes and the resources file (with the assets) through Debian's aapt, and tells Robolectric
# where they are. Run by pom.xml in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r $T/assets
mkdir -p $T/aar $T/classes $T/test-aar-classes $T/generated-sources/r $T/assets $T/test-classes/com/android/tools

unpack() { # aar, folder that takes its classes
    local dir=$T/aar/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}
for aar in $T/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" $T/test-aar-classes; done
res_args=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for aar in $T/aars/*.aar; do
    unpack "$aar" $T/classes
    dir=$T/aar/$(basename "$aar" .aar)
    [ -d "$dir/res" ] || continue
    # aapt1 knows neither the <id name=".."/> shorthand nor android:lStar (framework-res.apk is API 29).
    find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)" ?/>#<item name="\1" type="id"/>#g' -e 's# android:lStar="[^"]*"##g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
cp -r $CAP/assets/. $T/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    "${res_args[@]}" -A $T/assets -J $T/generated-sources/r --extra-packages "$packages" -F $T/resources.ap_
# com.minelio.app.R is the app's own, with the same numbers (res/values/public.xml).
rm -f $T/generated-sources/r/com/minelio/app/R.java
# Compiled androidx code still reads ColorStateListItem_android_lStar: give it the index of ColorStateListItem_lStar.
for r in $(grep -rl 'ColorStateListItem_lStar' $T/generated-sources/r); do
    sed -i -E 's/^( *)public static( final)? int ColorStateListItem_lStar( ?= ?)([0-9]+);/&\n\1public static\2 int ColorStateListItem_android_lStar\3\4;/' "$r"
done

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.minelio.app
EOF
