# Death script of the 狼妖 (sprite.tbd key s): it runs instead of the death action. Loot and exp are
# already given. Finishes side quest 0 when it is in progress.
71 20                       # the wolf (id 20) plays its death action
if 131 false 0
  130 false 0
  41 "狼妖被消灭了！回去告诉村长吧。"
end
