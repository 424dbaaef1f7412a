#!/bin/bash
# Packages src/main/res with the manifest (Debian's aapt) and pins each resource the app defines to
# its number in the checked-in R.java, which stays the app's R. Runs in generate-resources.
set -euo pipefail
T=$PWD/target; FW=/usr/share/android-framework-res/framework-res.apk; RJAVA=src/main/java/am/ostre/R.java
# 1. AARs: res dirs (dependents before their deps; first wins), packages for their R classes, code on the class path
S=(-S src/main/res); PKGS=(); mkdir -p $T/classes
for aar in $T/aars/design.aar $T/aars/appcompat-v7.aar $(ls $T/aars/*.aar); do
  [ -f "$aar" ] || continue; d=${aar%.aar}; case " ${SEEN:-} " in *" $d "*) continue;; esac; SEEN="${SEEN:-} $d"
  [ -d $d ] || { mkdir -p $d && (cd $d && jar xf $aar); }
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && S+=(-S $d/res)
  [ -s $d/R.txt ] && PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  (cd $T/classes && jar xf $d/classes.jar)
done
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
# 2. which names res/ defines: a first pass without pins
rm -rf $T/names && mkdir -p $T/names
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -I $FW -J $T/names
# 3. pin the R.java entries that res/ defines
mkdir -p $T/pinned-res/values
awk -v p=$T/pinned-res/values/public.xml -v i=$T/pinned-res/values/ids.xml '
  BEGIN { h = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>"; print h > p; print h > i }
  /static final class/ { t = $5 }
  t != "styleable" && match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) {
    s = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", s); split(s, a, "=")
    if (FILENAME ~ /names/) { have[t "/" a[1]] = 1; next }
    if (!((t "/" a[1]) in have)) next
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, a[1], a[2] > p
    if (t == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", a[1] > i }
  END { print "</resources>" > p; print "</resources>" > i }' $T/names/am/ostre/R.java $RJAVA
# 4. binary resources + the libraries' R classes (their jars ship none)
rm -rf $T/gen-r && mkdir -p $T/gen-r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $T/pinned-res "${S[@]}" "${A[@]}" \
  -I $FW -J $T/gen-r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
rm $T/gen-r/am/ostre/R.java
javac -nowarn -d $T/classes $(find $T/gen-r -name R.java)
# 5. what Robolectric reads
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=am.ostre\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
