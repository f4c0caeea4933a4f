#!/usr/bin/env bash
# Android resources for the Maven build: unpacks each .aar in target/aars, mends what Debian's
# aapt 10 can't read in them, writes R.java for the app and every library and the resource apk
# that Robolectric reads, and puts the aars' classes on the classpath (target/classes).
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r $T/aar-ids
mkdir -p $T/aar $T/generated-sources/r $T/aar-ids/values $T/classes
res=() pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $T/classes
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-era forms: <id name=".."/> items and formats on android: attrs in styleables.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" \(name="android:[^"]*"\)#<attr \1#g' {} +
    res+=(-S "$d/res")
  fi
done
# Plain @id/x references in library layouts need the id declared somewhere.
{
  echo '<resources>'
  grep -rhoE '"@id/[A-Za-z0-9_]+"' $T/aar/*/res 2>/dev/null | sed 's#"@id/\(.*\)"#\1#' | sort -u |
    sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > $T/aar-ids/values/ids.xml
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.dalritro.jordanvalley$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -S $T/aar-ids -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
