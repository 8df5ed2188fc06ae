#!/bin/sh
# Stand-in du navigateur du système (aucun navigateur n'est installé ici) : Desktop.browse l'appelle,
# par GIO, avec l'adresse à ouvrir ("Aide connecteur Raltara", "Tester l'accès au serveur JFSE").
# Il n'ouvre rien : il ajoute l'adresse à pages-ouvertes.txt, à la racine du projet, et l'affiche.
# stubs/preparer.sh l'installe comme gestionnaire http/https par défaut (stubs/navigateur-systeme.desktop).
echo "$1" | tee -a "$(dirname "$0")/../pages-ouvertes.txt"
