#!/usr/bin/env bash
# Run by the build after it copies the AARs to target/aar: unpacks their classes onto the class
# paths; aapt compiles the manifest and resources into target/app.ap_ (read by Robolectric) and the
# libraries' R classes.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
t=target
res=(-S src/main/res) pkgs=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    d=${aar%.aar} out=$t/classes
    [[ $aar == $t/aar/test/* ]] && out=$t/test-classes
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    mkdir -p $out
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    if [[ $out == $t/classes && -d $d/res ]]; then
        # aapt v1 knows ids in values files only as <item type="id">.
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
done
rm -rf $t/r && mkdir -p $t/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J $t/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/app.ap_
# The committed R.java is the app's R.
rm $t/r/com/dorlatra/adsfree/R.java
javac -d $t/classes $(find $t/r -name R.java)
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.dorlatra.adsfree
EOF
