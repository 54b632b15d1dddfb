#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that it copied (target/aar, and the
# test-only ones in target/aar-test), links the app's and the libraries' resources with
# Debian's aapt into target/resources.ap_ and writes the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
out=target/generated-sources/r
rm -rf target/aar-x "$out"
mkdir -p target/aar-x target/classes target/test-classes "$out"

libs=() packages=()
for aar in target/aar/*.aar target/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=target/aar-x/$name
    [ -d "$dir" ] && continue
    unzip -qo "$aar" -d "$dir"
    classes=target/classes
    [[ $aar == target/aar-test/* ]] && classes=target/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        libs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_ -J "$out" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own hand-written R.java; public.xml gives aapt the same ids.
rm "$out/ru/dormelin/app/R.java"
