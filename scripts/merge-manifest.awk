# Writes the merged manifest, as the build's manifest merger does on a device build: the app's
# manifest (the first file) with the permissions and the <application> components (providers,
# services, receivers, activities, meta-data) of every library manifest (the other files) added;
# ${applicationId} becomes pkg, tools: attributes go, a name the app declares is not added again,
# and of a component two libraries declare (tools:node="merge") the fuller declaration stays.
FNR == 1 { lib = NR > 1; inapp = 0 }
{ name = match($0, /android:name="[^"]*"/) ? substr($0, RSTART + 14, RLENGTH - 15) : "" }
!lib { app[++napp] = $0; if (name != "") declared[name] = 1; next }
/<uses-permission/ && !(name in declared) && !(name in perm) { perm[name] = $0; perms = perms $0 "\n"; next }
/<application([ \t>]|$)/ && !/\/>/ { inapp = 1; next }
/<\/application>/ { inapp = 0; next }
!inapp || (!open && !/^[ \t]*<[a-z]/) { next }
{ gsub(/\$\{applicationId\}/, pkg); gsub(/[ \t]*tools:[A-Za-z]+="[^"]*"/, "") }
!open { open = instart = 1; block = ""; lines = 0; key = ""; tag = $0; sub(/^[ \t]*</, "", tag); sub(/[ \t\/>].*/, "", tag) }
{ block = block $0 "\n"; lines++; if (key == "") key = name }
instart && />/ { instart = 0; if (/\/>[ \t]*$/) open = 0 }
!instart && $0 ~ "</" tag ">" { open = 0 }
!open && !(key in declared) && !(key in size) { order[++n] = key }
!open && !(key in declared) && lines > size[key] { size[key] = lines; comp[key] = block }
END {
    for (i = 1; i <= napp; i++) {
        if (app[i] ~ /<application([ \t>]|$)/) printf "%s", perms
        if (app[i] ~ /<\/application>/) for (j = 1; j <= n; j++) printf "%s", comp[order[j]]
        print app[i]
    }
}
