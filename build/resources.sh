#!/usr/bin/env bash
# Unpacks the AARs, fetches the chart scripts from npm into the assets and generates R with aapt.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/assets"
packages=()
resdirs=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ]; then
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$target/test-classes"
for aar in "$target"/aar-test/*.aar; do
  [ -e "$aar" ] || continue
  unzip -qo "$aar" classes.jar -d "${aar%.aar}" && unzip -qo "${aar%.aar}/classes.jar" -d "$target/test-classes"
done
# The stats chart scripts come from npm under the names StatsFragment opens.
assets=(jquery@1.12.4:package/dist/jquery.min.js:jquery.min.js
        raphael@2.1.4:package/raphael-min.js:raphael-min.js
        morris.js@0.5.0:package/morris.min.js:morris-0.4.1.min.js
        jquery.flot@0.8.3:package/jquery.flot.js:jquery.flot.min.js)
for entry in "${assets[@]}"; do
  IFS=: read -r spec member name <<< "$entry"
  if [ ! -s "$target/assets/$name" ]; then
    mkdir -p "$target/npm"
    tgz=$(cd "$target/npm" && npm pack --silent "$spec" | tail -n 1)
    tar xzf "$target/npm/$tgz" -C "$target/npm" "$member"
    cp "$target/npm/$member" "$target/assets/$name"
    rm -rf "$target/npm/package"
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$extra"
