#!/bin/bash
# Called by Maven (generate-sources) after it has copied the support library's AARs to
# target/aars: unpacks each AAR, puts its classes.jar on the class path (target/classes) and
# compiles the app's resources together with the libraries' into R.java for the app and for each
# library package, and into target/app.ap_, the resource package that Robolectric reads.
set -e
cd "$(dirname "$0")"
out=target
mkdir -p $out/aar $out/classes $out/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in $out/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $out/classes; fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $out/app.ap_
