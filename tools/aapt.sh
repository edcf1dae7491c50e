#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes into the class folders) and makes R and the
# resource apk with Debian's aapt. Called by pom.xml: aapt.sh AAR_DIR CLASSES TEST_CLASSES R_DIR APK FRAMEWORK_RES
set -e
aars=$1 classes=$2 test_classes=$3 rdir=$4 apk=$5 framework=$6

unpack() {
    for f in "$aars/$1"/*.aar; do
        d="$aars/$1-unpacked/$(basename "$f" .aar)"
        mkdir -p "$d" "$2"
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*'; fi
        done
    done
}
unpack main "$classes"
unpack test "$test_classes"

res=() pkgs=ru.obvonex.drivers10.fptr
for d in "$aars"/main-unpacked/*; do
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" -J "$rdir" -F "$apk" --extra-packages "$pkgs"
