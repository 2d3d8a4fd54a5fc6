#!/bin/sh
# Makes R for the app (chat.ramble.android) and for every AAR's package with Debian's aapt, and packs
# the merged resources for Robolectric; target/aar/aars.txt comes from build/aar-extension.
set -e
framework="$1"
cd "$(dirname "$0")/.."
mkdir -p target/generated-sources/r target/merged
res="-S src/main/res"
packages=""
while read -r dir package; do
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  packages="$packages:$package"
done < target/aar/aars.txt
# Robolectric's Compose tests host their content in ComponentActivity, which a test manifest declares.
sed 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="false"/>\n    </application>#' \
  src/main/AndroidManifest.xml > target/merged/AndroidManifest.xml
mkdir -p target/merged/assets
aapt package -f -m --auto-add-overlay --no-version-vectors -M target/merged/AndroidManifest.xml -I "$framework" \
  $res --extra-packages "${packages#:}" -J target/generated-sources/r -F target/aar/resources.ap_
