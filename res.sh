#!/usr/bin/env bash
# Run by the Maven build (generate-sources). Unpacks the AARs that maven-dependency-plugin copied
# to target/aar (classes into the class folders, since Maven puts no AAR on a class path), then
# runs Debian's aapt over the app's and the libraries' resources: R classes for the app and each
# library, and target/resources.apk (assets inside) that Robolectric loads.
set -euo pipefail
t=target
res=(-S src/main/res)
pkgs=()
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    out=$t/classes
    [[ $aar == $t/aar/test/* ]] && out=$t/test-classes
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    [ -s "$d/R.txt" ] || continue
    # aapt v1 takes ids in values files only as <item type="id" .../>.
    [ -d "$d/res" ] && sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values*/*.xml && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
