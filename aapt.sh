#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes in target/classes, makes the resource apk and the R classes of the app and of
# each library with Debian's aapt, and tells Robolectric where the manifest and that apk are.
set -eu
t=target
rm -rf $t/aar-x $t/gen
mkdir -p $t/aar-x $t/gen $t/classes $t/test-classes/com/android/tools
res=()
pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
    if [ -d "$d/res" ]; then
        # aapt v1 rejects <id name="..."/> in values files.
        grep -rl '<id ' "$d/res" | xargs -r sed -i -e 's/<id /<item type="id" /g' -e 's#</id>#</item>#g'
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.apk -J $t/gen \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
find $t/gen -name R.java | xargs javac -nowarn -d $t/classes
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" \
    > $t/test-classes/com/android/tools/test_config.properties
