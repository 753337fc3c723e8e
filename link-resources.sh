#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes where javac and the tests see them, and
# links their resources with the app's through aapt, which also writes every R class.
# Usage: link-resources.sh AAR_DIR CLASSES_DIR TEST_CLASSES_DIR R_DIR RESOURCES_AP FRAMEWORK_RES
set -eu
aars=$1 classes=$2 test_classes=$3 r_dir=$4 resources_ap=$5 framework_res=$6
top=$(pwd)
res=() pkgs=()
cd "$aars"
for aar in *.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir "$dir" && unzip -qo "$aar" -d "$dir"
  case "$dir" in androidx.test*) out=$test_classes ;; *) out=$classes ;; esac
  mkdir -p "$out"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$out"; fi
  if [ -d "$dir/res" ]; then res+=(-S "$PWD/$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
cd "$top"
mkdir -p "$r_dir"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework_res" -J "$r_dir" --extra-packages "$extra" -F "$resources_ap"
